/*
 * Offers a static, typed key/value store on top of SaxUtils, kept in Badam/User/Xml/<name>.xml on
 * external storage. getInstance must run before any other method, because it builds the single
 * SaxUtils that every static method uses. Values are dispatched on the simple name of their
 * runtime class: String and the boxed primitives use the typed SaxUtils accessors, and any other
 * type is stored as Gson JSON in a string entry. Each write parses the file into a fresh editor,
 * changes the editor and rewrites the file with apply().
 */
package com.lorrelix.pay.sdk.library.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorrelix.pay.sdk.library.common.BadamContant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesUtil {

    /**
     * Null until getInstance runs; before then most methods throw NullPointerException, and
     * getData catches it and returns null.
     */
    private static SaxUtils saxUtils;
    private static SharedPreferencesUtil util;
    /**
     * Exceptions are only printed, so a failure before the assignment leaves saxUtils null.
     */
    private SharedPreferencesUtil(String name)  {
        try {
            FileUtils fileUtils = new FileUtils();
            File file = new File(fileUtils.SDUser+"Xml");
            if (!file.exists()){
                boolean b = file.mkdirs();
                Logger.debug("result:"+b);
            }
            String xmlFilePath = fileUtils.SDUser + "Xml"+File.separator+name+".xml";
            saxUtils = new SaxUtils(xmlFilePath);
            saxUtils.getEditor().putDouble("is_test_double",1.1);
            Logger.debug("init shared preferences is success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setUse(boolean use) {
        Logger.debug("user inner:" + use);
    }


    /**
     * Returns nothing and does not use context; the first call builds the store for profile_v3,
     * and later calls return at once.
     */
    public static void getInstance(Context context) {
        if (util == null) {
            util = new SharedPreferencesUtil(BadamContant.USER_LIST_PREF);
        }
    }

    /**
     * The default fixes the type: getData("n", 0) boxes 0 to Integer, reads int:n, and returns 0
     * when the key is absent. objDefault must be non-null. Other types are read as JSON from the
     * string entry and parsed into objDefault's class; an absent entry returns objDefault, and any
     * exception returns null.
     */
    public static synchronized Object getData(String key, Object objDefault) {
        String type = objDefault.getClass().getSimpleName();
        Object objResult = null;
        try{
            switch (type) {
                case "String":
                    objResult = saxUtils.getString(key, (String) objDefault);
                    break;
                case "Integer":
                    objResult = saxUtils.getInt(key, (Integer) objDefault);
                    break;
                case "Boolean":
                    objResult = saxUtils.getBoolean(key, (Boolean) objDefault);
                    break;
                case "Float":
                    objResult = saxUtils.getFloat(key, (Float) objDefault);
                    break;
                case "Long":
                    objResult = saxUtils.getLong(key, (Long) objDefault);
                    break;
                case "Double":
                    objResult = saxUtils.getDouble(key, (Double) objDefault);
                    break;
                default:
                    Gson gson = new Gson();
                    String json = saxUtils.getString(key, "");
                    if (json.equals("") || json.length()<= 0) {
                        objResult = objDefault;
                        break;
                    }
                    objResult = gson.fromJson(json, objDefault.getClass());

            }

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


        return objResult;

    }



    /**
     * saxType must match the type used when the key was stored, since entries are keyed
     * "type:name". A null type still rewrites the file, unchanged.
     */
    public static void delete(String key,SaxUtils.SaxType saxType) {
        SaxUtils.SaxEditor editor = saxUtils.getEditor();
        editor.remove(key,saxType);
        editor.apply();
    }

    /**
     * Reads the current file first, so apply() writes every existing entry plus this one;
     * putData("n", 5) stores int:n. Non-primitive types are saved as Gson JSON under a string
     * entry. object must be non-null.
     */
    public static synchronized void putData(String key, Object object) {
        SaxUtils.SaxEditor editor = saxUtils.getEditor();
        String type = object.getClass().getSimpleName();
        try{
            switch (type) {
                case "String":
                    editor.putString(key, (String) object);
                    break;
                case "Integer":
                    editor.putInt(key, (Integer) object);
                    break;
                case "Boolean":
                    editor.putBoolean(key, (Boolean) object);
                    break;
                case "Float":
                    editor.putFloat(key, (Float) object);
                    break;
                case "Long":
                    editor.putLong(key, (Long) object);
                    break;
                case "Double":
                    editor.putDouble(key, (Double) object);
                    break;
                default:
                    Gson gson = new Gson();
                    String json = gson.toJson(object);
                    editor.putString(key,json);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs even after a caught exception, rewriting the file with whatever the editor holds.
        editor.apply();

    }

    /**
     * Expects a JSON array in the string entry and converts each element to clazz. An absent entry
     * gives an empty list, and a parse failure is logged and returns the elements converted so
     * far.
     */
    public static <T> List<T> getListData(String key, Class<T> clazz) {
        List<T> datas = new ArrayList<>();
        String json =  saxUtils.getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return datas;
        }

        try {
            Gson gson = new Gson();
            JsonArray arry = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement jsonElement : arry) {
                datas.add(gson.fromJson(jsonElement, clazz));
            }
        }catch (Exception e) {
            Logger.debug(json);
            Logger.error(e);
        }



        return datas;
    }

    /**
     * Returns null for a null clazz, an absent or empty entry, or JSON that Gson cannot convert to
     * clazz.
     */
    public static synchronized <T> T getObject(String key, Class<T> clazz) {

        if (clazz == null) {
            return null;
        }
        Gson gson = new Gson();
        String json = saxUtils.getString(key, "");
        if (json.equals("") || json.length() <= 0) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * A null or empty list returns without touching the file, so this cannot clear a stored list.
     * The first element's class picks the branch, and a cast failure on a later element is caught
     * before putString, so apply() rewrites the file without this key's change.
     */
    public static synchronized <T> void putListData(String key, List<T> datas) {
        if (datas == null || datas.size() == 0) {
            return;
        }

        String type = datas.get(0).getClass().getSimpleName();
        SaxUtils.SaxEditor editor = saxUtils.getEditor();
        JsonArray array = new JsonArray();

        try{
            int i;
            switch (type) {
                case "String":
                    for(i=0; i<datas.size(); i++)    {
                        array.add((String)datas.get(i));
                    }
                    break;
                case "Integer":
                    for(i=0; i<datas.size(); i++)    {
                        array.add((Integer)datas.get(i));
                    }
                    break;
                case "Boolean":
                    for(i=0; i<datas.size(); i++)    {
                        array.add((Boolean)datas.get(i));
                    }
                    break;
                case "Float":
                    for(i=0; i<datas.size(); i++)    {
                        array.add((Float)datas.get(i));
                    }
                    break;
                case "Long":
                    for(i=0; i<datas.size(); i++)    {
                        array.add((Long)datas.get(i));
                    }
                    break;
                default:
                    Gson gson = new Gson();
                    for(i=0; i<datas.size(); i++)    {
                        array.add(gson.toJsonTree(datas.get(i)));
                    }
                    break;
            }
            editor.putString(key, array.toString());

        }catch (Exception e){
            e.printStackTrace();
        }

        editor.apply();

    }

}
