/*
 * Turns a JSON array of filter descriptions into Filter objects whose image paths point into each
 * entry's folder. parseFilters walks the array and gives parseFilter the name key chosen by
 * selectNameKey for each entry, so fullName holds the localized name. parseFilter reads the fields
 * in a fixed order inside one try block and builds a Filter from whatever it has read, deriving
 * paths from the folder and fixed file names. JSON errors are printed and swallowed at both
 * levels, never thrown to the caller.
 */
package com.fensalor.eritrea.sky.camera.filter2;

import com.fensalor.eritrea.sky.camera.util.LocaleUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterLoader {
    private static final String logTag = "b";

    /**
     * Blend-type value that decides which of the color and sky paths are set.
     */
    public static String noneValue = "NONE";

    private static String lookupFileName = "lookup.png";
    private static String colorFileName = "color.jpg";
    private static String thumbFileName = "thumb.jpg";

    private static String idKey = "id";
    private static String nameKey = "name";
    private static String codeNameKey = "code_name";
    private static String englishNameKey = "e_name";
    private static String nativeNameKey = "k_name";
    private static String folderKey = "folder";
    private static String skyTypeKey = "type";
    private static String colorBlendTypeKey = "color_blend_type";
    private static String colorBlendValueKey = "color_blend_value";
    private static String adjustLevelKey = "adjust_level";



    private static String skyFileName = "sky.jpg";
    private static String skyLookupFileName = "sky_lookup.png";
    private static String skyColorFileName = "sky_color.jpg";
    private static String skyColorBlendTypeKey = "sky_color_blend_type";
    private static String skyColorBlendValueKey = "sky_color_blend_value";


    /**
     * The nameKey parameter shadows the static field, so FilterLoader.nameKey reads the plain
     * "name" while the bare nameKey reads the localized key. Every result is marked as an asset
     * filter. Only iconPath gets the asset URL prefix, and the lookup and sky image paths are set
     * whatever the blend types are.
     */
    private static Filter parseFilter(JSONObject object, String nameKey) {
        String name = null;
        // stays the key itself when the localized name is not read
        String fullName = nameKey;
        String containFolder = null;
        String codeName = null;
        String colorImagePath = null;
        int id = 0;
        int adjustLevel = 0;
        String colorBlendType = null;
        int colorBlendValue = 0;
        String skyType = null;

        String skyLookupPath = null;
        String skyColorPath = null;
        String skyColorBlendType = null;
        int skyColorBlendValue = 0;


        //content value
        try {
            // All reads share one try block: the first missing or mistyped key throws, every later
            // field keeps its default, and a Filter is still built. The folder gets a trailing
            // separator, so folder "f1" gives paths like "f1/color.jpg".
            containFolder = object.getString(FilterLoader.folderKey) + File.separator;
            // A color image path is set only when color_blend_type is not NONE.
            colorImagePath = object.getString(colorBlendTypeKey).equals(noneValue) ? null : containFolder + FilterLoader.colorFileName;
            // The two sky paths are mutually exclusive on sky_color_blend_type. With NONE,
            // skyLookupPath is "f1/sky_lookup.png" and skyColorPath is null; with any other value
            // the color path is set and the lookup path is null.
            skyColorPath = object.getString(skyColorBlendTypeKey).equals(noneValue) ? null : containFolder + FilterLoader.skyColorFileName;
            skyLookupPath = object.getString(skyColorBlendTypeKey).equals(noneValue) ? containFolder + FilterLoader.skyLookupFileName : null;
            id = object.getInt(FilterLoader.idKey);
            name = object.getString(FilterLoader.nameKey);
            fullName = object.getString(nameKey);
            codeName = object.getString(FilterLoader.codeNameKey);
            adjustLevel = object.getInt(FilterLoader.adjustLevelKey);
            colorBlendType = object.getString(FilterLoader.colorBlendTypeKey);
            colorBlendValue = object.getInt(FilterLoader.colorBlendValueKey);
            skyColorBlendType = object.getString(skyColorBlendTypeKey);
            skyColorBlendValue = object.getInt(skyColorBlendValueKey);
            skyType = object.getString(skyTypeKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //create filter
        return Filter.newBuilder()
                .setAssetFilter(true)
                .setId(id)
                .setName(name)
                .setFullName(fullName)
                .setCodeName(codeName)
                .setContainFolder(containFolder)
                .setIconPath("file:///android_asset/" + containFolder + FilterLoader.thumbFileName)
                .setLookupImagePath(containFolder + FilterLoader.lookupFileName)
                .setColorImagePath(colorImagePath)
                .setAdjustLevel(adjustLevel)
                .setColorBlendType(colorBlendType)
                .setColorBlendValue(colorBlendValue)
                .setSkyImagePath(containFolder + skyFileName)
                .setSkyLookupPath(skyLookupPath)
                .setSkyColorPath(skyColorPath)
                .setSkyColorBlendType(skyColorBlendType)
                .setSkyColorBlendValue(skyColorBlendValue)
                .setSkyType(skyType)
                .build();
    }

    private static String selectNameKey() {
        // Picks k_name when LocaleUtils.isKoreanLocale() returns true and e_name otherwise.
        return LocaleUtils.isKoreanLocale() ? nativeNameKey : englishNameKey;
    }


    public static ArrayList<Filter> parseFilters(String json) {
        ArrayList<Filter> filterList = new ArrayList<>();
        // A malformed string or a non-object element stops parsing, and the entries added before
        // the failure are returned. Bad input therefore yields a shorter or empty list rather than
        // an exception.
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int i = 0; i < jsonArray.length(); ++i) {
                // The name key is selected again for every element.
                filterList.add(parseFilter(jsonArray.getJSONObject(i), selectNameKey()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filterList;
    }
}
