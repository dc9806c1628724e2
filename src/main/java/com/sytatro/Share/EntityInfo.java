package com.sytatro.Share;

import java.io.Serializable;

/** What is shared: handed to the share targets as an Intent extra. */
public class EntityInfo implements Serializable {
    public String title;
    public String description;
    public String imgUrl;
    public String link;
}
