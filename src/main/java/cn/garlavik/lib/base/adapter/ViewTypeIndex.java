/*
 * Gives each type key a view-type id in order of first sight, e.g. "a" 0, "b" 1, "a" again 0;
 * these non-negative ids stay apart from the negative header types.
 */
package cn.garlavik.lib.base.adapter;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * View的类型索引器，可以获得不同类型的View进行了对应
 *
 */
class ViewTypeIndex {

    private Map<Object, Integer> typeIds = new ArrayMap<>();

    int getTypeId(Object typeKey) {
        Integer typeId = typeIds.get(typeKey);
        if (typeId == null) {
            typeId = typeIds.size();
            typeIds.put(typeKey, typeId);
        }
        return typeId;
    }
}
