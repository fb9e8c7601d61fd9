/*
 * Names the language pack and brand classes as fixed constants.
 */
package com.miretra.assemblies.seaview;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.brands.HeadwayBrandGStudio;

public class S101Environment {

    public final static Class LANGUAGE_PACK = AnyLanguagePack.class;
    
    public static final Class BRAND = HeadwayBrandGStudio.class;    
}
