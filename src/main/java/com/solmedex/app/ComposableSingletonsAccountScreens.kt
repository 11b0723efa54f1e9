/*
 * Holds a fixed set of stateless composable lambdas, each drawing either one text label passed
 * through tr or one drawable icon through Glyph. Because they are vals on an object, each lambda
 * is created once and the same instance is handed to every caller on every composition. Callers
 * pick one by field name, and no call order is required.
 */
package com.solmedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Being internal, these fields can be referenced only from code in the same module.
 */
internal object ComposableSingletonsAccountScreens {
    /**
     * tr runs each time this lambda is composed, not when the object is initialized, so the label
     * is looked up afresh on every composition.
     */
    val lambda_1851643878: @Composable () -> Unit = {
        Text(tr("\u90ae\u7bb1"))
    }

    /**
     * Icon fields pass only a drawable resource id to Glyph and set no size or tint here.
     */
    val lambda_1187651560: @Composable () -> Unit = {
        Glyph(R.drawable.ic_mail)
    }

    val lambda_833207330: @Composable () -> Unit = {
        Text(tr("\u82e5\u6ca1\u6536\u5230\u90ae\u4ef6\uff0c\u8bf7\u67e5\u770b\u5783\u573e\u90ae\u4ef6\u3002"))
    }

    val lambda_1949314091: @Composable () -> Unit = {
        Text(tr("\u9a8c\u8bc1\u7801"))
    }

    val lambda_990062643: @Composable () -> Unit = {
        Text(tr("8\u2013128 \u4e2a\u5b57\u7b26"))
    }

    val lambda_2111230166: @Composable () -> Unit = {
        Glyph(R.drawable.ic_lock_keyhole)
    }

    val lambda_1768913677: @Composable () -> Unit = {
        Text(tr("\u9080\u8bf7\u7801\uff08\u9009\u586b\uff09"))
    }

    val lambda_472458763: @Composable () -> Unit = {
        Glyph(R.drawable.ic_link)
    }

    /**
     * The RowScope receiver lets this fill only slots typed RowScope.() -> Unit, such as Material3
     * button content, and a no-receiver lambda cannot stand in for it.
     */
    val lambda_905023315: @Composable RowScope.() -> Unit = {
        Text(tr("\u5fd8\u8bb0\u5bc6\u7801"))
    }

    val lambda_685863013: @Composable RowScope.() -> Unit = {
        Text(tr("\u8fd4\u56de\u767b\u5f55"))
    }

    val lambda_1351860953: @Composable RowScope.() -> Unit = {
        Text(tr("\u6ce8\u518c"))
    }

    val lambda_680507066: @Composable RowScope.() -> Unit = {
        Text(tr("\u4fdd\u5b58"))
    }

    val lambda_1225379640: @Composable RowScope.() -> Unit = {
        Text(tr("\u53d6\u6d88"))
    }

    val lambda_911523827: @Composable () -> Unit = {
        Text(tr("\u670d\u52a1\u5730\u5740"))
    }

    val lambda_432406760: @Composable () -> Unit = {
        Text(tr("\u540e\u7aef Base URL"))
    }

    val lambda_1596418937: @Composable RowScope.() -> Unit = {
        Text(tr("\u590d\u5236\u9080\u8bf7\u7801"))
    }

    val lambda_197078940: @Composable RowScope.() -> Unit = {
        Text(tr("\u5206\u4eab"))
    }

    val lambda_1206180226: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u8bd5"))
    }

    val lambda_1678371689: @Composable () -> Unit = {
        Text(tr("\u6fc0\u6d3b\u7801"))
    }

    val lambda_381916775: @Composable () -> Unit = {
        Glyph(R.drawable.ic_key_round)
    }

    /**
     * This field and the next render the same text but are separate instances, so editing one
     * leaves the other unchanged.
     */
    val lambda_1980153793: @Composable RowScope.() -> Unit = {
        Text(tr("\u9000\u51fa\u767b\u5f55"))
    }

    val lambda_1459481497: @Composable RowScope.() -> Unit = {
        Text(tr("\u9000\u51fa\u767b\u5f55"))
    }

    /**
     * The same text appears in lambda_1225379640 and lambda_234807565, so changing it everywhere
     * means editing all three.
     */
    val lambda_1389833623: @Composable RowScope.() -> Unit = {
        Text(tr("\u53d6\u6d88"))
    }

    val lambda_475751954: @Composable () -> Unit = {
        Text(tr("\u9000\u51fa\u767b\u5f55\uff1f"))
    }

    val lambda_1602836600: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u8bd5"))
    }

    val lambda_966120818: @Composable () -> Unit = {
        Text(tr("\u81ea\u5b9a\u4e49\u6307\u4ee4"))
    }

    val lambda_1990354223: @Composable () -> Unit = {
        Text(tr("\u4f8b\u5982\uff1a\u8bf7\u7528\u4e2d\u6587\uff0c\u5148\u7ed9\u7ed3\u8bba"))
    }

    val lambda_199618793: @Composable () -> Unit = {
        Text(tr("\u7cfb\u7edf\u63d0\u793a\u8bcd"))
    }

    val lambda_1482494676: @Composable RowScope.() -> Unit = {
        Text(tr("\u6e05\u7a7a"))
    }

    val lambda_746147249: @Composable RowScope.() -> Unit = {
        Text(tr("\u6e05\u7a7a"))
    }

    val lambda_234807565: @Composable RowScope.() -> Unit = {
        Text(tr("\u53d6\u6d88"))
    }

    val lambda_1012668776: @Composable () -> Unit = {
        Text(tr("\u6e05\u7a7a\u5df2\u4fdd\u5b58\u7684\u8bb0\u5fc6\uff1f"))
    }

    /**
     * A new label is added by declaring another val here with the slot type its caller expects.
     */
    val lambda_644337465: @Composable () -> Unit = {
        Text(tr("\u70b9\u51fb\u4fdd\u5b58\u540e\u751f\u6548\u3002"))
    }
}
