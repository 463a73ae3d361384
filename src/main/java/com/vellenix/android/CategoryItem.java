/*
 * Immutable category value holding an id, a display name, a total and a position, with Kotlin
 * data-class style copy, equals, hashCode and toString. The two-argument constructor and the
 * marker constructor default total to 0 and position to Integer.MAX_VALUE. buildSearchKey derives
 * a text key from the id and name.
 */
package com.vellenix.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CategoryItem {
    private final String id;
    private final String name;
    private final int total;
    private final int position;

    public CategoryItem(String id, String name) {
        this(id, name, 0, Integer.MAX_VALUE);
    }

    public CategoryItem(String id, String name, int total, int position) {
        this.id = id;
        this.name = name;
        this.total = total;
        this.position = position;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * With a non-blank id, " 12 " and "Sports" give "id:12|name:Sports"; with a blank id only
     * "name:Sports" is returned. Both id and name are trimmed, so they must be non-null.
     */
    public final String buildSearchKey() {
        StringBuilder sbAppend;
        String searchKey;
        if (!StringsKt.isBlank(this.id)) {
            sbAppend = new StringBuilder().append("id:").append(StringsKt.trim(this.id).toString());
            searchKey = "|name:";
        } else {
            sbAppend = new StringBuilder();
            searchKey = "name:";
        }
        return sbAppend.append(searchKey).append(StringsKt.trim(this.name).toString()).toString();
    }

    public final int getTotal() {
        return this.total;
    }

    /**
     * Mask bits 1, 2, 4 and 8 keep the current id, name, total and position in place of the passed
     * values.
     */
    public static CategoryItem copyWithDefaults$default(CategoryItem catalogCategory, String str, String str2, int i2, int i3, int i4, Object obj) {
        if ((i4 & 1) != 0) {
            str = catalogCategory.id;
        }
        if ((i4 & 2) != 0) {
            str2 = catalogCategory.name;
        }
        if ((i4 & 4) != 0) {
            i2 = catalogCategory.total;
        }
        if ((i4 & 8) != 0) {
            i3 = catalogCategory.position;
        }
        return catalogCategory.copy(str, str2, i2, i3);
    }

    /**
     * Mask bit 4 resets total to 0 and bit 8 resets position to Integer.MAX_VALUE.
     */
    public CategoryItem(String str, String str2, int i2, int i3, int i4, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, str2, (i4 & 4) != 0 ? 0 : i2, (i4 & 8) != 0 ? Integer.MAX_VALUE : i3);
    }

    public final CategoryItem copy(String id, String name, int total, int position) {
        return new CategoryItem(id, name, total, position);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CategoryItem)) {
            return false;
        }
        CategoryItem catalogCategory = (CategoryItem) other;
        // All four fields, position included, must match for two items to be equal.
        return Intrinsics.areEqual(this.id, catalogCategory.id) && Intrinsics.areEqual(this.name, catalogCategory.name) && this.total == catalogCategory.total && this.position == catalogCategory.position;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier, consistent with equals; id and name
        // are dereferenced, so they must not be null.
        return (((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.total) * 31) + this.position;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("CategoryItem(id=").append(this.id).append(", name=").append(this.name).append(", total=").append(this.total).append(", position=").append(this.position).append(")").toString();
    }
}
