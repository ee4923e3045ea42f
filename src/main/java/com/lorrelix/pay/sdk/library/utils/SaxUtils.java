/*
 * Stores typed key/value pairs in an XML file laid out like Android SharedPreferences XML, parsing
 * and rewriting the whole file with SAX. getEditor creates a SaxEditor, which creates the file if
 * it is missing, and then parses the file into the editor's map under keys of the form
 * "type:name". Callers change that map with the put methods, and apply() rewrites the whole file
 * from it. A write must therefore start from a freshly parsed editor, or entries already in the
 * file are lost. The typed getters parse the file again on every call.
 */
package com.lorrelix.pay.sdk.library.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxUtils {
    /**
     * The lower-cased constant names serve both as XML tag names and as the prefixes of map keys;
     * MAP matches the root <map> element.
     */
    public enum SaxType {
        INT, STRING, FLOAT, BOOLEAN, DOUBLE, LONG, MAP
    }

    private String xmlFilePath; //xml文件路径
    /**
     * Only stores the path; the file is first touched when getEditor creates an editor.
     */
    SaxUtils(String xmlFilePath){
        this.xmlFilePath = xmlFilePath;
    }
    public class SaxEditor extends DefaultHandler {
        /**
         * Keys are "tag:name", e.g. putInt("age", 3) stores "int:age" -> "3"; startDocument
         * replaces the map on each parse.
         */
        private Map<String,String> keys = new HashMap<>();
        /**
         * Parse state carried from startElement through characters to endElement for the element
         * being read.
         */
        private String attrName;
        private String attrTag;
        private String attrValue;
        private StringBuilder valueBuilder;
        /**
         * Creates an empty file when none exists. Parsing an empty file throws, getEditor logs the
         * error, and the editor keeps an empty map.
         */
        SaxEditor(){
            File file = new File(xmlFilePath);
            if (!file.exists()){
                try {
                    boolean b = file.createNewFile();
                    Logger.debug("create:"+xmlFilePath+", success:"+b);
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
        /**
         * value is an Object, so String.valueOf turns a null String into the text "null".
         */
        private void putValue(String key,SaxType type,Object value){
            keys.put(type.name().toLowerCase()+":"+key,String.valueOf(value));
        }
        void putBoolean(String key,boolean value){
            putValue(key,SaxType.BOOLEAN,value?"true":"false");
        }
        void putDouble(String key,double value){
            putValue(key,SaxType.DOUBLE,String.valueOf(value));
        }
        void putFloat(String key,float value){
            putValue(key,SaxType.FLOAT,String.valueOf(value));
        }
        void putInt(String key,int value){
           putValue(key,SaxType.INT,String.valueOf(value));
        }
        void putLong(String key,long value){
            putValue(key,SaxType.LONG,String.valueOf(value));
        }
        void putString(String key,String value){
            putValue(key,SaxType.STRING,value);
        }
        /**
         * Rewrites the entire file from the map in HashMap order: numbers and booleans become
         * value attributes, and strings become escaped element text. A key whose name contains ':'
         * splits into more than two parts and is skipped, so it never reaches the file. Any
         * exception is logged and leaves the file as far as it was written.
         */
        public synchronized void apply(){
            try (FileWriter writer = new FileWriter(xmlFilePath)) {
                writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n");
                writer.write("<map>\n");
                writer.flush();
                for (String key:keys.keySet()){
                    String[] split = key.split(":");
                    if (split.length!=2)continue;
                    String tag = split[0];
                    String name = split[1];
                    StringBuilder builder = new StringBuilder("<"+tag+" name=\"" + name+"\" ");
                    switch (tag){
                        case KEY_BOOLEAN:
                        case KEY_LONG:
                        case KEY_FLOAT:
                        case KEY_INT:
                        case KEY_DOUBLE:
                            builder.append(" value=\"").append(keys.get(key)).append("\"/>\n");
                            break;
                        case KEY_STRING:
                            builder.append(">").append(transference(keys.get(key),false)).append("</").append(tag).append(">\n");
                            break;
                    }
                    writer.write(builder.toString());
                    writer.flush();
                }
                writer.write("</map>\n");
                writer.flush();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // External entities are never loaded; they resolve to empty input
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }
        @Override
        public void startDocument() throws SAXException {
            // A fresh map per parse, so the editor holds only what the last parse read.
            keys = new HashMap<>();
            super.startDocument();
        }
        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            attrName = attributes.getValue("name");
            attrTag = qName;
            switch (qName){
                case KEY_BOOLEAN:
                case KEY_DOUBLE:
                case KEY_FLOAT:
                case KEY_INT:
                case KEY_LONG:
                    attrValue = attributes.getValue("value");
                    break;
                case KEY_STRING:
                    valueBuilder = new StringBuilder();
                    break;
                case KEY_MAP:
                    attrName = "";
                    valueBuilder = new StringBuilder();
                    break;
                // Unknown tags clear the value, so endElement drops them.
                default:
                    attrValue = "";
            }
        }
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (KEY_STRING.equals(qName)){
                attrValue = transference(valueBuilder.toString(),true);
            }
            if(!TextUtils.isEmpty(attrName) && !TextUtils.isEmpty(attrValue))
                keys.put(attrTag+":"+attrName,attrValue);
            attrName = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only text inside a string element is buffered, with start and length checked against
            // ch; text under other tags is ignored.
            if (!TextUtils.isEmpty(attrTag) && attrTag.equals(KEY_STRING) && valueBuilder!=null && ch!=null && ch.length>=start+length && start>=0){
                for (int i=start;i<start+length;i++){
                    valueBuilder.append(ch[i]);
                }
            }
            super.characters(ch, start, length);
        }

        /**
         * Null or empty input is returned unchanged. Encoding runs once on write, and the SAX
         * parser resolves entities before decoding runs. For example, "<" becomes "&lt;" and then
         * "&amp;lt;" on write; SAX reads that back as "&lt;", which decodes to "<". The patterns
         * contain no regex metacharacters, so replaceAll acts as a plain replace.
         */
        private String transference(String value,boolean isDecode){
            if (TextUtils.isEmpty(value))return value;
            String oldChar,newChar;
            if (isDecode){
                oldChar = "&amp;";
                newChar = "&";
                value = value.replaceAll(oldChar,newChar);
                oldChar = "&lt;";
                newChar = "<";
                value = value.replaceAll(oldChar,newChar);
                oldChar = "&gt;";
                newChar = ">";
                value = value.replaceAll(oldChar,newChar);
                oldChar = "&apos;";
                newChar = "'";
                value = value.replaceAll(oldChar,newChar);
                oldChar = "&quot;";
                newChar = "\"";
                value = value.replaceAll(oldChar,newChar);
            }else{
                oldChar = "<";
                newChar = "&lt;";
                value = value.replaceAll(oldChar,newChar);
                oldChar = ">";
                newChar = "&gt;";
                value = value.replaceAll(oldChar,newChar);
                oldChar = "&";
                newChar = "&amp;";
                value =value.replaceAll(oldChar,newChar);
                oldChar = "'";
                newChar = "&apos;";
                value =value.replaceAll(oldChar,newChar);
                oldChar = "\"";
                newChar = "&quot;";
                value =value.replaceAll(oldChar,newChar);
            }

            return value;
        }
        /**
         * Looks up "type:name"; a missing key yields String.valueOf(def), or null when def is
         * null.
         */
        String getValue(String key,SaxType type,Object def){
            if (keys == null) return String.valueOf(def);
            String verify = type.name().toLowerCase()+":"+key;
            if (keys.containsKey(verify))
                return keys.get(verify);
            return def == null ? null : String.valueOf(def);
        }
        /**
         * Changes only the map; apply() must follow for the file to change.
         */
        public void remove(String key, SaxType type) {
            if (type == null)
                return;
            String verify = type.name().toLowerCase()+":"+key;
            keys.remove(verify);
        }
    }
    private static final String KEY_BOOLEAN = "boolean";
    private static final String KEY_DOUBLE = "double";
    private static final String KEY_FLOAT = "float";
    private static final String KEY_INT = "int";
    private static final String KEY_LONG = "long";
    private static final String KEY_STRING = "string";
    private static final String KEY_MAP = "map";
    /**
     * A new editor parses the file for every lookup, so each read sees the file as it is now.
     */
    private String get(String key,SaxType type,Object def){
        SaxEditor editor = getEditor();
        return editor.getValue(key,type,def);
    }
    /**
     * Parse errors, including those from an empty file, are logged, and the editor is returned
     * with whatever had been loaded.
     */
    synchronized SaxEditor getEditor(){
        SaxEditor editor = new SaxEditor();
        try (FileInputStream in = new FileInputStream(xmlFilePath)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, editor);
        } catch (Exception e) {
            Logger.error(e);
        }
        return editor;
    }
    /**
     * Boolean.valueOf gives false for any text other than "true", ignoring case.
     */
    boolean getBoolean(String key,boolean def){
        return Boolean.valueOf(get(key, SaxType.BOOLEAN,def));
    }

    double getDouble(String key,double def){
        return Double.valueOf(get(key, SaxType.DOUBLE,def));
    }

    float getFloat(String key,float def){
        return Float.valueOf(get(key, SaxType.FLOAT,def));
    }

    /**
     * Integer.valueOf throws NumberFormatException to the caller when the stored text is not an
     * integer; the other numeric getters behave the same way.
     */
    int getInt(String key,int def){
        return Integer.valueOf(get(key, SaxType.INT,def));
    }

    long getLong(String key,long def){
        return Long.valueOf(get(key, SaxType.LONG,def));
    }

    /**
     * Returns def for an absent entry and also for an empty one, since empty strings are never
     * loaded.
     */
    String getString(String key,String def){
        return get(key, SaxType.STRING,def);
    }
}
