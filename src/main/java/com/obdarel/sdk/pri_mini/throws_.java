package com.obdarel.sdk.pri_mini;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class throws_ {
    public static final int a = 0;

    static {
        new HashSet<>();
        new HashSet<>();
    }

    // Builds {"<key>": {"std": ..., "err": ...}} for every ';'-separated key stored under "s_h".
    public static String a() {
        String json;
        String stored = Raspberry.f.a("s_h");
        String result = "";
        // A null or empty stored value returns "", not "{}".
        if (stored != null && !stored.isEmpty()) {
            String[] split = stored.split(";");
            // Duplicate keys collapse into one set entry, so each appears once in the output. Set
            // iteration order means key order in the JSON is not fixed.
            HashSet hashSet = new HashSet(Arrays.asList(split));
            StringWriter stringWriter = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(stringWriter);
            try {
                jsonWriter.beginObject();
                Iterator it = hashSet.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    jsonWriter.name(key);
                    Tough.if_ output = Kiwifruit.b(key);
                    jsonWriter.beginObject();
                    jsonWriter.name("std");
                    jsonWriter.value(output.a);
                    jsonWriter.name("err");
                    jsonWriter.value(output.b);
                    jsonWriter.endObject();
                }
                jsonWriter.endObject();
                json = stringWriter.toString();
            } catch (IOException unused) {
                json = "";
            }
            result = json;
        }
        return result;
    }
}
