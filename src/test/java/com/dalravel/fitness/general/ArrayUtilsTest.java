/*
 * Round-trips a JSON array through ArrayUtils.toArray and toWritableArray, and checks that JSON
 * nulls stay at their index, both at the top level and as a nested object's value.
 */
package com.dalravel.fitness.general;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {
    @Test
    public void jsonNullsKeepTheirPlace() throws Exception {
        Object[] array = ArrayUtils.toArray(new JSONArray("[true,null,\"two\",{\"three\":null}]"));
        assertEquals(Arrays.asList(true, null, "two", Collections.singletonMap("three", null)),
                ArrayUtils.toWritableArray(array).toArrayList());
    }
}
