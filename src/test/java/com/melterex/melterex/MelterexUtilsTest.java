/*
 * Plain JUnit tests, run without Robolectric, of the helpers that find a share link and its code
 * in pasted text and of the file-size formatter.
 */
package com.melterex.melterex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MelterexUtilsTest {
    @Test
    public void shareLinkAndCodeAreFoundInPastedText() {
        String text = "链接：pan.baidu.com/s/1AbC-d_E 提取码：x7k2 复制这段内容后打开";
        assertEquals("https://pan.baidu.com/s/1AbC-d_E", MelterexUtils.GetBaiduShareUrl(text));
        assertEquals("x7k2", MelterexUtils.GetBaiduSharePwd(text));
        assertEquals("http://pan.baidu.com/share/init?surl=XyZ", MelterexUtils.GetBaiduShareUrl("http://pan.baidu.com/share/init?surl=XyZ 密码:ab12"));
        assertEquals("ab12", MelterexUtils.GetBaiduSharePwd("http://pan.baidu.com/share/init?surl=XyZ 密码:ab12"));
        // A link on another host gives null even when a code is present, and a link with no code
        // gives a null code.
        assertNull(MelterexUtils.GetBaiduShareUrl("https://example.com/s/1AbC 提取码: x7k2"));
        assertNull(MelterexUtils.GetBaiduSharePwd("https://pan.baidu.com/s/1AbC"));
    }

    @Test
    public void fileSizesAreShownInTheirUnit() {
        assertEquals("1023B", MelterexUtils.FormatFilesize(1023));
        // 1536 is 1.5 × 1024, so it is shown as KB with two decimals; 1023, below 1024, stays in
        // bytes with no decimals.
        assertEquals("1.50KB", MelterexUtils.FormatFilesize(1536));
        assertEquals("5.00MB", MelterexUtils.FormatFilesize(5L * 1024 * 1024));
        assertEquals("2.00GB", MelterexUtils.FormatFilesize(2L * 1024 * 1024 * 1024));
    }
}
