package com.alsarex.skyso.utils;
