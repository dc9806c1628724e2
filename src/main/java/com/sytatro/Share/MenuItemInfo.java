package com.sytatro.Share;

import java.io.Serializable;

/** One share target of the menu and the share dialog. */
public class MenuItemInfo implements Serializable {
    public int type;
    public String title;
}
