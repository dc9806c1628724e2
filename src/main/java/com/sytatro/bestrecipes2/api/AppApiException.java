/*
 * Exception carrying the server's numeric error code and a field name and value alongside the
 * message. AbstractRemoteData.throwIfApiError fills these from a response's error object.
 */
package com.sytatro.bestrecipes2.api;

public class AppApiException extends Exception
{
    protected int code;
    protected String fieldName, fieldValue;


    public AppApiException(int code, String message, String fieldName, String fieldValue)
    {
        super(message);

        this.code = code;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }


    public int getCode()
    {
        return code;
    }
    public String getFieldName()
    {
        return fieldName;
    }
    public String getFieldValue()
    {
        return fieldValue;
    }
}
