package com.alsarex.skyso

import org.json.JSONObject

// Flag codes that have a bundled "flag_<code>" drawable
val flagarr = JSONObject("{  \"au\":1,\n" +
        "    \"ca\":1,\n" +
        "    \"de\":1,\n" +
        "    \"flag\":1,\n" +
        "    \"hk\":1,\n" +
        "    \"in\":1,\n" +
        "    \"jp\":1,\n" +
        "    \"kr\":1,\n" +
        "    \"eu\":1,\n" +
        "    \"ru\":1,\n" +
        "    \"sg\":1,\n" +
        "    \"au\":1,\n" +
        "    \"us\":1}")
