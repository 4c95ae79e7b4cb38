package com.q1.sdk.apm.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

    /**
     * The throwable with its stack trace and causes, as text.
     */
    public static String cause(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
