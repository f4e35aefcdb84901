/*
 * Static lookup data read elsewhere in the app: flag drawables, category labels in three scripts,
 * a list of package-style identifiers and two string constants. Every member is a static field,
 * and publicKey and lookupTable are not final, so any code can reassign them.
 */
package com.zalrotro.korea;

import com.zalrotro.korea.couple.relayia.R;

public class Alphabet
{
    /**
     * Thirty-three entries in which index n holds flag n, from flag0 to flag32, so the valid
     * indexes are 0 to 32.
     */
    public static final int[] flagIcons = 
    {
        R.drawable.flag0, 
        R.drawable.flag1, 
        R.drawable.flag2, 
        R.drawable.flag3, 
        R.drawable.flag4, 
        R.drawable.flag5, 
        R.drawable.flag6, 
        R.drawable.flag7, 
        R.drawable.flag8, 
        R.drawable.flag9, 
        R.drawable.flag10, 
        R.drawable.flag11, 
        R.drawable.flag12, 
        R.drawable.flag13, 
        R.drawable.flag14, 
        R.drawable.flag15, 
        R.drawable.flag16, 
        R.drawable.flag17, 
        R.drawable.flag18, 
        R.drawable.flag19, 
        R.drawable.flag20, 
        R.drawable.flag21, 
        R.drawable.flag22, 
        R.drawable.flag23, 
        R.drawable.flag24, 
        R.drawable.flag25, 
        R.drawable.flag26, 
        R.drawable.flag27, 
        R.drawable.flag28, 
        R.drawable.flag29, 
        R.drawable.flag30, 
        R.drawable.flag31, 
        R.drawable.flag32
    };

    /**
     * Three arrays of ten labels each, in Korean, Hanja and English, which list the categories in
     * the same order, so an index from 0 to 9 picks the same category in each; only the Korean
     * array's first entry has no text.
     */
    public static class CategoryNames
    {
        public static final String koreanCategories[] =
        {
            "",
            "표준 외래어",
            "지명",
            "일상사용단어",
            "명사가 아닌 단어",
            "도시철도역",
            "사투리",
            "북한어",
            "회사명",
            "인명"
        };

        public static final String hanjaCategories[] =
        {
            "標準語", 
            "標準外來語", 
            "地名", 
            "日常用語", 
            "非名詞", 
            "都市鐵道站", 
            "方言", 
            "朝鮮語", 
            "公司名稱", 
            "人名"
        };
        /**
         * English labels, for example index 5 gives Railway Station, matching 도시철도역 and 都市鐵道站 at
         * the same index.
         */
        public static final String englishCategories[] =
        {
            "Standard",
            "Foreign",
            "Area",
            "Common Use",
            "Non-Noun",
            "Railway Station",
            "Dialect",
            "North Korean",
            "Corporate",
            "Name"
        };
    }
    
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg0EVz1ij295cNaUmi6jeacFpAye8lT52nfzYx9Whqmt6gP9ntlZgXjdkAnUeAKOlBerkNO1hOFUbbgr9szioVmdR9YhRfOYtnPpqz6oeWR5e5rQHe4bDba7lVgb+vtMTB6cArDQgB4D2bQQoLX692Kny/w/BTi26aw0ZKuUINjw0PAhkZ/rARCyd24ALi3ysDE+wJZkvclfPzgKXm3XbJlmtdaKI+u+RoHp+J6NyYD3Ich3TkpVlVaV4ZEOoet37yVw90LC4BmwpaJuh8ooUHeYbC7QSBMPrduNzH2zlcxcGK8b0p+npYZtKTDxwhRFdIIyVE8fbydEhprI+hQgV3QIDAQAB";
    
    /**
     * Six entries; the comma after the last is legal Java and adds no element.
     */
    public static final String appIds[] = 
    {
        "adimage1", 
        "com.zalrotro.korea.phone.total.ia", 
        "com.zalrotro.korea.phone.zigzagia", 
        "com.zalrotro.korea.korean.relayi", 
        "com.zalrotro.korea.phone.relayi", 
        "com.zalrotro.korea.phone.puzzlei",
    };
    
    public static String lookupTable = "zimstastmcdspnorsupacghbsbcuvtdvopgabcimwsefdhiqfejklwfstcrscdewyelmaefrafgaccilaprbaptmpdsrspbchinoe";
}
