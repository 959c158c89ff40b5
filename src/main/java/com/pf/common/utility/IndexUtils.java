/*
 * Checks list indexes and builds inclusive integer ranges that count up or down.
 */
package com.pf.common.utility;

public class IndexUtils {
    public static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
        }
    }

    /**
     * Both ends are included: createRange(5, 2) gives {5,4,3,2}, and createRange(2, 2) gives {2}.
     */
    public static int[] createRange(int from, int to){
        int size = Math.abs(to - from) + 1;
        int[] range = new int[size];
        if(to < from){
            for(int i = 0; i < size; ++i){
                range[i] = from - i;
            }
        }else{
            for(int i = 0; i < size; ++i){
                range[i] = from + i;
            }
        }
        return range;
    }
}
