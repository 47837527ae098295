/*
 * Holds which of four int modes a seek bar control is in, with an IntDef annotation so lint can
 * flag ints other than SPEED, BRIGHT, TIMER and INITIAL.
 */
package com.solrovio.solrovio.util;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ControlSeekBarType {
    public final static int SPEED =1;  //速度调节
    public final static int BRIGHT =2; //亮度调节
    public final static int TIMER =3;  //计时调节
    public final static int INITIAL =4; //初始状态
    /**
     * Starts as INITIAL until a control is chosen.
     */
    @ControlType int currentType  =INITIAL ; //当前类型

    @ControlType
    public int getCurrentType() {
        return currentType;
    }

    public void setCurrentType(@ControlType int currentType) {
        this.currentType = currentType;
    }

    /**
     * SOURCE retention means the check exists only at compile time, so setCurrentType accepts any
     * int at runtime.
     */
    @IntDef({SPEED,BRIGHT,TIMER,INITIAL})
    @Retention(RetentionPolicy.SOURCE)
    @interface ControlType{

    }
}
