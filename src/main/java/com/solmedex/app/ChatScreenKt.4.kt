package com.solmedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each slot lambda is stored once, so every caller passes the same instance instead of creating a
 * new one.
 */
object ChatScreenKt {
    /**
     * RowScope receivers let these lambdas fill Row-based content slots, such as button content.
     */
    internal val reconnectButtonText: @Composable RowScope.() -> Unit = { Text(tr("重新连接")) }
    internal val laterViewTextButton: @Composable RowScope.() -> Unit = { Text(tr("稍后查看")) }
    internal val reloadModelTextButton: @Composable RowScope.() -> Unit = { Text(tr("重新加载模型")) }
    internal val doneButtonText: @Composable RowScope.() -> Unit = { Text(tr("完成")) }
    internal val removeAttachmentIcon: @Composable () -> Unit = {
        Glyph(R.drawable.ic_x, tr("移除附件"), Modifier.size(14.dp))
    }
    internal val addAttachmentIcon: @Composable () -> Unit = {
        Glyph(R.drawable.ic_plus, tr("添加附件或工具"))
    }
}
