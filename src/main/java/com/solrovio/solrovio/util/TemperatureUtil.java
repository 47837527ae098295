/*
 * Converts between two fixed temperature tables, returning only values found in them and falling
 * back to each table's first entry when a value has no match.
 */
package com.solrovio.solrovio.util;

/**
 * 温度资源工具
 */

public class TemperatureUtil {
    public static int[] tempF = {210,82,81,80,79,78,77,76,75,74,73,72,71,70,69,68,67,66,65,64,63,62};
    public static int[] tempC = {155,27,26,25,24,23,22,21,20,19,18,17};

    /**
     *  根据华氏度温度显示摄氏度
     * @param tempF
     * @return
     */
    public static  int  getTempCFromTempF(int tempF){
        int tempCIndex = 0;

        // Integer division: 70 gives (8/2)+17 = 21, found at index 7, so 21; 71 also gives 21.
        // Results not in the table keep index 0.
        int temp = (tempF - 62) / 2 + 17;

        if (tempF == 0){
            return TemperatureUtil.tempC[0];
        }

        for (int i =0 ;i < TemperatureUtil.tempC.length ;i++){
            if (temp == tempC[i]){
                tempCIndex = i;
            }
        }

        return  TemperatureUtil.tempC[tempCIndex];
    }

    /**
     * 根据摄氏度温度显示华氏度
     * @param tempC
     * @return
     */
    public static  int getTempFFromTempC(int tempC){
        int tempFIndex = 0;
        if (tempC >= 17 && tempC <= 26){
            // For example 20 gives 63+6 = 69, index 14 of tempF; 27 is handled by the next branch,
            // returning 82.
            int temp =  63 + (tempC - 17)  * 2;
            for (int i =0 ;i < TemperatureUtil.tempF.length ;i++){
                if (temp == tempF[i]){
                    tempFIndex = i;
                }
            }
        }else if (tempC == TemperatureUtil.tempC[1]){
            tempFIndex =1;
        }
        return  TemperatureUtil.tempF[tempFIndex];
    }

}
