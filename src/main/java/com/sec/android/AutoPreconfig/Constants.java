/*
 * Holds the table that maps language setting names to locale codes. It is shared through the
 * interface with each implementing class, such as APUtils, which reads it as LangMap without
 * qualification.
 */
package com.sec.android.AutoPreconfig;

import java.util.HashMap;

public interface Constants {
    /* Language name to locale code */
    static final HashMap<String, String> LangMap = new HashMap<String, String>() {
        // The anonymous subclass is serializable through HashMap, hence its own serialVersionUID.
        private static final long serialVersionUID = 2L;
        {
            // Keys are lowercase names, one of which contains a space. Each value is a language
            // code and a region code joined by an underscore, which getConvertLocale splits in
            // two.
            put("english", "en_GB");
            put("english_us", "en_US");
            put("german", "de_DE");
            put("spanish", "es_ES");
            put("spanish_latin", "es_US");
            put("french", "fr_FR");
            put("italian", "it_IT");
            put("dutch", "nl_NL");
            put("portuguese", "pt_PT");
            put("portuguese_latin", "pt_BR");
            put("polish", "pl_PL");
            put("czech", "cs_CZ");
            put("danish", "da_DK");
            put("finnish", "fi_FI");
            put("norwegian", "nb_NO");
            put("swedish", "sv_SE");
            put("romanian", "ro_RO");
            put("slovakian", "sk_SK");
            put("hungarian", "hu_HU");
            put("serbian", "sr_RS");
            put("greek", "el_GR");
            put("albanian", "sq_AL");
            put("irish", "ga_IE");
            put("macedonian", "mk_MK");
            put("maltese", "mt_MT");
            put("turkish", "tr_TR");
            put("slovenian", "sl_SI");
            put("icelandic", "is_IS");
            put("croatian", "hr_HR");
            put("russian", "ru_RU");
            put("japanese", "ja_JP");
            put("ukrainian", "uk_UA");
            put("kazakh", "kk_KZ");
            put("bulgarian", "bg_BG");
            put("urdu", "ur_PK");
            put("arabic", "ar_AE");
            put("farsi", "fa_FA");
            put("thai", "th_TH");
            put("bahasa malaysia", "ms_MY");
            put("indonesia", "in_ID");
            put("vietnamese", "vi_VN");
            put("english_philippines", "en_PH");
            put("chinese_traditional_taiwan", "zh_TW");
            put("chinese_traditional_hongkong", "zh_HK");
            put("korean", "ko_KR");
            put("hebrew", "iw_IL");
            put("chinese_simplified", "zh_CN");
        }
    };
}
