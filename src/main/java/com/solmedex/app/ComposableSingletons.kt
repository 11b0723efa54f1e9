/*
 * Holds fixed button-label content lambdas as singletons, so every call site shares one RowScope
 * instance instead of allocating a new lambda.
 */
package com.solmedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {

    object RichTextKt {
        /**
         * Each label passes its literal through tr before Text shows it; the three labels differ
         * only in that literal.
         */
        internal val readFullTextButton: @Composable RowScope.() -> Unit = {
            Text(tr("阅读全文"))
        }

        internal val collapseTextButton: @Composable RowScope.() -> Unit = {
            Text(tr("收起全文"))
        }

        internal val closeCanvasButton: @Composable RowScope.() -> Unit = {
            Text(tr("关闭画布"))
        }
    }
}
