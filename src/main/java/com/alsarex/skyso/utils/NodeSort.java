/*
 * Orders a JSON object's keys by their values read as integers, smallest first. Keys and string
 * values are first copied into two parallel arrays in the object's iteration order. A bubble sort
 * then swaps both arrays together, so each key stays paired with its value, and only the key array
 * is returned.
 */
package com.alsarex.skyso.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NodeSort {
    public static String[] sortNodes(JSONObject jsonObject) {
        String[] obj = new String[jsonObject.length()];
        String[] value = new String[jsonObject.length()];
        Iterator<String> keys = jsonObject.keys();// 迭代json,存入数组
        Map<String, String> map = new TreeMap<String, String>();
        int num = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            obj[num] = key;
            try {
                // If getString throws, this slot stays null, and the later Integer.parseInt(null)
                // throws NumberFormatException out of the method.
                value[num] = jsonObject.getString(key);
            } catch (JSONException e) {
            }
            num++;
        }
        // 排序开始
        //外层循环
        String tempvalue = "";
        String tempobj = "";
        // After pass i the largest i+1 values already sit at the end, which is why the inner bound
        // shrinks by one each pass.
        for (int i = 0; i < num; i++) {
            //内层循环，相邻两项比较
            for (int j = 0; j < num - 1 - i; j++){
                int Intvalue1 = Integer.parseInt(value[j]);
                int Intvalue2 = Integer.parseInt(value[j+1]);
                // The strict comparison leaves equal values in their original order; for example
                // {"a":"30","b":"10"} returns keys ["b","a"].
                if (Intvalue2<Intvalue1) {
                    //做交换
                    tempvalue = value[j];
                    value[j] = value[j+1];
                    value[j+1] = tempvalue;
                    //obj相对应
                    tempobj = obj[j];
                    obj[j] = obj[j+1];
                    obj[j+1] = tempobj;
                    System.out.println("排序过程" + obj.toString() + "\n" + value.toString());
                }

            }

        }


        return obj;
    }
}
