/*
 * A value object describing one filter: its id, plain and localized names, asset folder, and the
 * lookup, color and sky image paths with their blend types and values. Lombok generates the
 * getters, a builder whose methods use the set prefix, a package-private all-args constructor,
 * equals, hashCode and toString. Only adjustLevel gets a setter, and copy() rebuilds an equal
 * instance through the builder.
 */
package com.fensalor.eritrea.sky.camera.filter2;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderClassName = "FilterBuilder", setterPrefix = "set")
@EqualsAndHashCode
@ToString
public class Filter implements Cloneable{
    /**
     * Being static, it is left out of the generated builder, getters, equals, hashCode and
     * toString.
     */
    private static final String emptyMarker = "a";
    private boolean assetFilter;

    private int id;
    private int colorBlendValue;
    private int skyColorBlendValue;
    /**
     * The only mutable field: setting it on a shared instance changes it for every holder, so call
     * copy() first to change it for one holder only.
     */
    @Setter
    private int adjustLevel;
    private String skyType;
    private String name;
    private String fullName;
    private String codeName;
    private String containFolder;

    private String lookupImagePath;
    private String colorImagePath;
    private String colorBlendType;

    private String iconPath;
    private String skyImagePath;
    private String skyLookupPath;
    private String skyColorPath;
    private String skyColorBlendType;



    public static FilterBuilder newBuilder() {
        return builder();
    }

    /**
     * Delegates to copy() instead of super.clone(), so the declared CloneNotSupportedException is
     * never thrown.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Passes all 18 instance fields through the builder. Since they are primitives or Strings, the
     * copy shares nothing mutable and equals the original. A field added to the class must also be
     * added here, or the copy gets that field's default.
     */
    public Filter copy() {
        return newBuilder()
                .setAssetFilter(assetFilter)
                .setId(id)
                .setColorBlendValue(colorBlendValue)
                .setAdjustLevel(adjustLevel)
                .setName(name)
                .setFullName(fullName)
                .setCodeName(codeName)
                .setContainFolder(containFolder)
                .setLookupImagePath(lookupImagePath)
                .setColorImagePath(colorImagePath)
                .setColorBlendType(colorBlendType)
                .setSkyImagePath(skyImagePath)
                .setIconPath(iconPath)
                .setSkyLookupPath(skyLookupPath)
                .setSkyType(skyType)
                .setSkyColorBlendValue(skyColorBlendValue)
                .setSkyColorBlendType(skyColorBlendType)
                .setSkyColorPath(skyColorPath)
                .build();
    }
}
