/*
 * Maps theme attribute codes to resource ids. getAttributeID finds the position of a code in
 * allAttrs and reads that position from the SimobilStyle styled attributes of the given theme.
 * getAllAttrs replaces allAttrs with the ids of every field of R.attr, looked up in a given
 * package. Calling it changes which codes getAttributeID can match.
 */
package me.fenvoza.library.gui;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.torvenia.library.res.R;

public class SetTheme {

    /**
     * Scratch list that getAllAttrs fills before converting it into allAttrs.
     */
    static ArrayList<Integer> attributes = new ArrayList<Integer>();
    static int[]  allAttrs = { R.attr.dark_blue }; 

    public static int getAttributeID(Resources.Theme theme, int code) 
    { 

        // Stays 0 when the code is not in allAttrs, so an unknown code resolves to the first
        // attribute's resource.
        int attrPos = 0;
        for(int i = 0; i<allAttrs.length; i++)
        {
            if(code == allAttrs[i])
            {
                attrPos=i;
                break;
            }
        }

        TypedArray ta = theme.obtainStyledAttributes(R.style.SimobilStyle, allAttrs); 

        // Returns 0 when the attribute has no resource in the style.
        int  resourceId = ta.getResourceId(attrPos, 0); 
        ta.recycle();

        return resourceId;
    } 

    public static int[] getAllAttrs(Resources res, String package_name)
    {

        Field[] fields = R.attr.class.getFields();
        String[] list = new String[fields.length];
        // The static list is refilled on each call, so the returned array holds one full set.
        attributes.clear();
        for(int j = 0; j<list.length; j++)
        {
            list[j] = fields[j].getName();    
            // getIdentifier returns 0 for a name the package does not define, so such entries
            // become 0 in the result.
            int resourceId = res.getIdentifier(list[j], "attr", package_name);
            attributes.add(resourceId);
        }


        allAttrs = new int[attributes.size()];
        allAttrs = convertIntegers(attributes);

        return allAttrs;

    }
    /**
     * Unboxes the list into an int array in list order.
     */
    private static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }
}
