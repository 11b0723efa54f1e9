/*
 * Builds the app's root UI: two fixed color schemes, a few small icon and header helpers, and
 * DongApp, which picks what to show from a shared ChatState. With an empty token DongApp shows
 * only the sign-in screen. Otherwise a saveable page string routes to the account, profile,
 * preferences, content and support pages, or by default to the chat wrapped in a history drawer.
 * Notices set on ChatState are shown one at a time through a snackbar host that sits above every
 * page, and the page string resets to chat whenever the token changes.
 */
package com.solmedex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Light scheme, used when appDark() is false; roles not passed here keep the Material 3 light
 * defaults.
 */
private val day = lightColorScheme(primary = Color(0xFF425487), onPrimary = Color.White, primaryContainer = Color(0xFFE5EAFA), onPrimaryContainer = Color(0xFF26345B), secondary = Color(0xFF606677), secondaryContainer = Color(0xFFEDF0F6), onSecondaryContainer = Color(0xFF30394C), background = Color(0xFFFCFBF9), onBackground = Color(0xFF23252C), surface = Color(0xFFFCFBF9), onSurface = Color(0xFF23252C), onSurfaceVariant = Color(0xFF555D69), outline = Color(0xFF777E89), outlineVariant = Color(0xFFD9DCE3), surfaceContainer = Color(0xFFEEEFF2), surfaceContainerHigh = Color(0xFFE7E8EE), surfaceContainerLow = Color(0xFFF4F4F5), surfaceContainerLowest = Color.White)

/**
 * Dark counterpart of day with the same set of overridden roles.
 */
private val night = darkColorScheme(primary = Color(0xFFB5C7FF), onPrimary = Color(0xFF1E305A), primaryContainer = Color(0xFF2B3859), onPrimaryContainer = Color(0xFFDEE6FF), secondary = Color(0xFFC1C8D8), secondaryContainer = Color(0xFF2C3341), onSecondaryContainer = Color(0xFFDFE4F1), background = Color(0xFF16181D), onBackground = Color(0xFFECECF0), surface = Color(0xFF16181D), onSurface = Color(0xFFECECF0), onSurfaceVariant = Color(0xFFB8BECA), outline = Color(0xFF8F96A3), outlineVariant = Color(0xFF414651), surfaceContainer = Color(0xFF252931), surfaceContainerHigh = Color(0xFF30343E), surfaceContainerLow = Color(0xFF1E2128), surfaceContainerLowest = Color(0xFF121419))

/**
 * RoundedCornerShape with an Int takes a percentage, so the cropped image gets corners at 30
 * percent of its size.
 */
@Composable
fun Mark(modifier: Modifier = Modifier) = Image(painterResource(R.drawable.hamster), "solmeDex", modifier.clip(RoundedCornerShape(30)), contentScale = ContentScale.Crop)

/**
 * The two Glyph overloads differ by the type of the second argument: a String sets the
 * accessibility description, while a Color sets the tint and leaves the icon without a
 * description.
 */
@Composable fun Glyph(id: Int, description: String? = null, modifier: Modifier = Modifier.size(21.dp)) = Icon(painterResource(id), description, modifier)

@Composable fun Glyph(id: Int, tint: Color, modifier: Modifier = Modifier.size(21.dp)) = Icon(painterResource(id), null, modifier, tint)

@Composable fun ActionIcon(id: Int, title: String, enabled: Boolean = true, onClick: () -> Unit) = IconButton(onClick, enabled = enabled) { Glyph(id, title) }

/**
 * A 40dp touch target holding an 18dp glyph, denser than ActionIcon's default sizes.
 */
@Composable fun SmallAction(id:Int, title:String, enabled:Boolean=true, onClick:()->Unit)=IconButton(onClick,Modifier.size(40.dp),enabled){Glyph(id,title,Modifier.size(18.dp))}

@Composable fun PageHead(title:String,onBack:()->Unit)=Row(Modifier.fillMaxWidth().height(60.dp).padding(horizontal=6.dp), verticalAlignment=Alignment.CenterVertically){ActionIcon(R.drawable.ic_chevron_left,tr("返回"),onClick=onBack);Text(title,style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.SemiBold)}

/**
 * Chooses between sign-in and the signed-in pages; foreground and a pending update release decide
 * whether the announcement popup may appear.
 */
@Composable
internal fun DongApp(state: ChatState,updates:AppUpdates,foreground:Boolean){
    val appDark = appDark()
    val snack=remember{SnackbarHostState()}
    // Keying on token sends the user back to the chat page after every login or logout, while
    // rememberSaveable keeps the page across configuration changes.
    val scope=rememberCoroutineScope(); val drawer=rememberDrawerState(DrawerValue.Closed); var page by rememberSaveable(state.token){mutableStateOf("chat")}
    fun notify(value:String)=state.notify(value)
    // A new notice cancels this effect and restarts it, and showSnackbar suspends until the bar is
    // dismissed or times out. The notice is cleared only if it still holds the shown value, so a
    // newer notice set meanwhile is not wiped.
    LaunchedEffect(state.notice){
        if(state.notice.isEmpty())return@LaunchedEffect
        val value=state.notice
        snack.showSnackbar(value, withDismissAction = true)
        if(state.notice==value)state.notice=""
    }
    MaterialTheme(colorScheme=if(appDark)night else day){
        UpdateDialog(updates)
        Surface(Modifier.fillMaxSize(), color=MaterialTheme.colorScheme.background){Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding()){
            if(state.token.isEmpty())AuthScreen(state.api,state.endpoint,state::endpoint,state::login,::notify)
            else{
                // Requires the drawer to be closed in both current and target value, so the popup
                // also stays hidden while the drawer is animating.
                AnnouncementPopup(state.api,foreground&&updates.release==null&&page=="chat"&&!state.active&&drawer.currentValue==DrawerValue.Closed&&drawer.targetValue==DrawerValue.Closed)
                // Pages opened from the account page return to it; all others return to the chat.
                val back={page=if(page=="profile"||page=="announcements")"account" else "chat"}
                // Off the chat page, back follows the back lambda; on chat with the drawer open,
                // back closes it; otherwise neither handler is enabled and the system handles
                // back.
                BackHandler(page!="chat",back)
                BackHandler(page=="chat"&&drawer.isOpen){scope.launch{drawer.close()}}
                // The second callback appends text to the draft with a space, skipping blank
                // parts: draft "" plus "hi" gives "hi", and "a" plus "b" gives "a b".
                val actions=rememberMediaActions(
                    state.api,state.draftVersion,
                    {
                        // With 5 non-image files already attached, adding a PDF throws while
                        // adding an image is still accepted. distinctBy keeps the first entry per
                        // id, so re-adding a file leaves the list unchanged.
                        val nonImage={value:JSONObject->!value.string("mime").startsWith("image/")}
                        if(!it.string("mime").startsWith("image/") && state.attachments.count(nonImage)>=5) throw IllegalArgumentException(tr("每条消息最多添加 5 个非图片文件"))
                        state.attachments=(state.attachments+it).distinctBy{item->item.string("id")}
                    },
                    {state.draft=listOf(state.draft,it).filter(String::isNotBlank).joinToString(" ")},
                    ::notify
                )
                val goChat={page="chat"}
                // Any page value without its own branch, including "chat", shows the
                // drawer-wrapped chat. The preferences callback changes the model only with no
                // open chat and nothing active, and a blank id falls back to the first model's id
                // or to "".
                when(page){
                    "profile"->ProfilePage(state.api,back,::notify,state::login)
                    "prefs","personal"->PreferenceScreen(state.api,back,::notify,state::logout,state.appearance,state.models,{id->if(state.chat==null&&!state.active)state.selectModel(id.ifBlank{state.models.firstOrNull()?.string("id")?:""})})
                    "qa","announcements"->ContentPage(state.api,page,back)
                    "account"->AccountScreen(state.api,goChat,{state.logout();page="chat"},::notify){page=it}
                    "support"->SupportPage(state.api,back,::notify)
                    else->ModalNavigationDrawer(drawerContent={
                        ModalDrawerSheet(Modifier.fillMaxWidth(.86f).widthIn(max=390.dp),drawerContainerColor=MaterialTheme.colorScheme.surface){
                            // Gets callbacks to close the drawer, to open a page, and to share a
                            // chat by fetching its markdown inside state.action.
                            HistoryPanel(
                                state,
                                {scope.launch{drawer.close()}},
                                {destination->
                                    scope.launch{
                                        // Account closes the drawer with animation; other pages
                                        // snap it open first, so returning to chat shows the
                                        // drawer already open. The page changes only after that
                                        // drawer call returns.
                                        if(destination=="account")drawer.close()
                                        else drawer.snapTo(DrawerValue.Open)
                                        page=destination
                                    }
                                },
                                {id->state.action{actions.share(state.api.get("/v1/chats/$id/markdown").string("markdown"))}}
                            )
                        }
                    },drawerState=drawer,gesturesEnabled=!state.active){ChatScreen(state,actions,appDark){scope.launch{drawer.open()}}}
                }
            }
            // Declared last in the Box, so snackbars draw over whichever screen is showing, the
            // sign-in screen included.
            SnackbarHost(snack,Modifier.align(Alignment.BottomCenter).padding(8.dp))
        }}
    }
}
