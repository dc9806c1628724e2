/*
 * Keeps one shared AbstractRemoteData instance per class, creating it by reflection on first
 * request.
 */
package com.sytatro.bestrecipes2.data;

import java.util.HashMap;

public class Factory {
    protected static HashMap<Class, AbstractRemoteData> dataList = new HashMap<Class, AbstractRemoteData>();

    public static AbstractRemoteData getRemoteData(Class className)
    {
        if (dataList.containsKey(className)) {

            return dataList.get(className);

        } else {

            try {

                // Needs an accessible no-argument constructor. On failure the trace is printed,
                // null is returned and nothing is cached, so the next call tries again.
                dataList.put(className, (AbstractRemoteData) className.newInstance());

                return dataList.get(className);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
