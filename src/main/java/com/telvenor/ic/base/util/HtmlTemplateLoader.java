/*
 * Each render reads its template from assets afresh, then runs fill once per known field of the
 * row, so a placeholder with no matching fill call stays in the output as literal braces. Both
 * renders share readAsset and fill; a missing or unreadable asset yields an empty string, and the
 * fills then leave it empty.
 */
package com.telvenor.ic.base.util;

import android.content.Context;

import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.YaoShan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fills the HTML templates in assets with a remedy's fields. A placeholder is the field name in
 * double braces, e.g. {{pfname}}; a null row or field leaves it empty.
 */
public class HtmlTemplateLoader {

    private static final String PIANFANG_TEMPLATE = "pianfang_template.html";
    private static final String YAOSHAN_TEMPLATE = "yaoshan_template.html";

    private final Context context;

    public HtmlTemplateLoader(Context context) {
        this.context = context;
    }

    public String renderPianFangTemplate(PianFang pianFang) {
        String html = readAsset(PIANFANG_TEMPLATE);
        // With a null row every field passes null, so each listed placeholder is replaced by empty
        // text rather than the call failing.
        boolean has = pianFang != null;
        // A value that itself contains a later field's placeholder, such as {{gongxiao}} inside
        // pfname, is replaced too.
        html = fill(html, "pfname", has ? pianFang.pfname : null);
        html = fill(html, "gongxiaobiaoqian", has ? pianFang.gongxiaobiaoqian : null);
        html = fill(html, "gongxiao", has ? pianFang.gongxiao : null);
        html = fill(html, "peiliao", has ? pianFang.peiliao : null);
        html = fill(html, "zhunbei", has ? pianFang.zhunbei : null);
        html = fill(html, "zuofa", has ? pianFang.zuofa : null);
        html = fill(html, "xuewei", has ? pianFang.xuewei : null);
        html = fill(html, "zhuliao", has ? pianFang.zhuliao : null);
        html = fill(html, "jinji", has ? pianFang.jinji : null);
        html = fill(html, "verified", has ? pianFang.verified : null);
        html = fill(html, "ref", has ? pianFang.ref : null);
        return html;
    }

    public String renderYaoShanTemplate(YaoShan yaoShan) {
        String html = readAsset(YAOSHAN_TEMPLATE);
        boolean has = yaoShan != null;
        html = fill(html, "name", has ? yaoShan.name : null);
        html = fill(html, "type", has ? yaoShan.type : null);
        html = fill(html, "effect", has ? yaoShan.effect : null);
        html = fill(html, "shicai", has ? yaoShan.shicai : null);
        html = fill(html, "method", has ? yaoShan.method : null);
        html = fill(html, "contime", has ? yaoShan.contime : null);
        html = fill(html, "notice", has ? yaoShan.notice : null);
        html = fill(html, "ref", has ? yaoShan.ref : null);
        return html;
    }

    private static String fill(String html, String field, String value) {
        // String.replace swaps every occurrence, e.g. fill("<b>{{ref}}</b>{{ref}}", "ref", "x")
        // gives "<b>x</b>x", and a null value gives "<b></b>".
        return html.replace("{{" + field + "}}", value == null ? "" : value);
    }

    /**
     * The asset's text as UTF-8; empty when it cannot be read.
     */
    private String readAsset(String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoded once after all bytes are collected, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still comes out whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            // in stays null when open itself throws, so there is nothing to close then.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // errors are ignored
                }
            }
        }
    }
}
