/*
 * Builds the main activity's root Compose content and draws whichever dialog the viewMain view
 * model currently holds. The view model comes from viewModel(). While the activity is resumed, the
 * system bars are kept with light icons. A dialog trigger is provided to the whole tree, and the
 * navigation host is drawn on a full-size surface. Any descendant can call localDialogTrigger with
 * a LocalDialogData, which goes to viewMain.triggerDialog. On recomposition, showDialog and
 * localDialogData select the matching dialog composable. Every button callback calls dismissDialog
 * first and then the caller's handler. themedMainContent wraps all of this in AppTheme.
 */
package com.sydetia.v2rayex

import android.app.Activity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sydetia.v2rayex.ui.ext.DialogConfirm
import com.sydetia.v2rayex.ui.ext.DialogFilterByCc
import com.sydetia.v2rayex.ui.ext.DialogInput
import com.sydetia.v2rayex.ui.ext.DialogInputMultiline
import com.sydetia.v2rayex.ui.ext.DialogInputShare
import com.sydetia.v2rayex.ui.ext.DialogSelect
import com.sydetia.v2rayex.ui.ext.DialogToast
import com.sydetia.v2rayex.ui.ext.LocalDialogData
import com.sydetia.v2rayex.ui.ext.LocalDialogType
import com.sydetia.v2rayex.ui.ext.localDialogTrigger
import com.sydetia.v2rayex.ui.theme.AppTheme
import com.sydetia.v2rayex.ui.theme.backgroundColor1

/**
 * Each composable is stored once in a val of this object, so every use shares the same lambda
 * instance instead of creating a new one.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsActivityMainKt {
    /**
     * Root screen content. It must run inside AppTheme, which themedMainContent supplies, because
     * Surface and the dialogs read theme values.
     */
    internal val mainContent: @Composable () -> Unit = {
        val viewMain = viewModel<viewMain>()

        /* Light system bar icons while resumed */
        val context = LocalContext.current
        val activity = context as? Activity
        val lifecycleOwner = LocalLifecycleOwner.current
        if (activity != null) {
            // The effect is keyed on the lifecycle object, so it restarts only if that object
            // changes. repeatOnLifecycle runs the block each time the state reaches RESUMED and
            // cancels it when the state drops below that. The bar flags are therefore set again
            // after every resume, overriding anything set while the activity was paused.
            LaunchedEffect(lifecycleOwner.lifecycle) {
                lifecycleOwner.lifecycle.repeatOnLifecycle(
                    Lifecycle.State.RESUMED,
                ) {
                    val window = activity.window
                    // The window and its insets controller are fetched inside the block, so each
                    // resume acts on the activity's current window.
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.isAppearanceLightStatusBars = false // Mengubah status bar agar simbol tetap terlihat
                    insetsController.isAppearanceLightNavigationBars = false // Mengubah navigation bar agar simbol tetap terlihat
                }
            }
        }

        CompositionLocalProvider(
            localDialogTrigger.provides { data: LocalDialogData ->
                viewMain.triggerDialog(data)
            },
        ) {
            // The Surface sits inside the provider, so every screen under AppNavigation can reach
            // localDialogTrigger. The navigation-bar inset padding keeps content from drawing
            // under the system navigation bar.
            Surface(
                modifier =
                    Modifier
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .fillMaxSize(),
                color = backgroundColor1,
            ) {
                // AppNavigation receives the same viewMain instance that backs the dialog trigger
                // and the dialog state below.
                AppNavigation(view = viewMain)
            }
        }

        /* Show All Dialogs */
        if (viewMain.showDialog) {
            // The callbacks below capture this reference. If viewMain.localDialogData is later
            // assigned a new object, a button still runs the handlers of the dialog that was
            // actually shown.
            val data = viewMain.localDialogData
            when (data.type) {
                LocalDialogType.CONFIRM -> {
                    // Arguments are positional, and several neighbours share a type (colors,
                    // texts, callbacks). Their order must match DialogConfirm's parameter list,
                    // because a swap would still compile.
                    DialogConfirm(
                        data.dropdownItems,
                        data.dropdownSelected,
                        data.dropdownSelectedAction,
                        data.isForceDialog,
                        data.isForceMessageMaxLines,
                        data.isShowBannerAds,
                        data.isShowNativeAds,
                        data.message,
                        data.negativeColor,
                        data.negativeText,
                        data.neutralColor,
                        data.neutralText,
                        {
                            // Dismissal runs before the handler. A new dialog opened from inside
                            // the handler through triggerDialog is therefore not followed by this
                            // dismissal.
                            viewMain.dismissDialog()
                            // The safe call means a null handler leaves the button only closing
                            // the dialog.
                            data.onNegativeClick?.invoke()
                        },
                        {
                            viewMain.dismissDialog()
                            data.onNeutralClick?.invoke()
                        },
                        { value ->
                            viewMain.dismissDialog()
                            // The value comes from DialogConfirm and is passed to onPositiveClick
                            // unchanged.
                            data.onPositiveClick?.invoke(value)
                        },
                        data.positiveColor,
                        data.positiveText,
                        data.title,
                        data.titleIcon,
                    )
                }
                LocalDialogType.FILTER -> {
                    // Unlike the other types, the positive action goes to onPositiveFilterClick
                    // rather than onPositiveClick, so callers must set that handler for a filter
                    // dialog.
                    DialogFilterByCc(
                        data.isForceDialog,
                        data.negativeColor,
                        data.negativeText,
                        {
                            viewMain.dismissDialog()
                            data.onNegativeClick?.invoke()
                        },
                        { selection ->
                            viewMain.dismissDialog()
                            // The filter selection, built from data.options and
                            // data.selected.
                            data.onPositiveFilterClick?.invoke(selection)
                        },
                        data.options,
                        data.positiveColor,
                        data.positiveText,
                        data.selected,
                        data.title,
                    )
                }
                LocalDialogType.INPUT -> {
                    // key(data.title) makes Compose discard and recreate DialogInput's remembered
                    // state whenever the title changes. Text typed into a dialog titled A is not
                    // shown when a dialog titled B opens next. Two consecutive dialogs with the
                    // same title keep their state.
                    key(data.title) {
                        DialogInput(
                            data.input,
                            data.isForceDialog,
                            data.isForceNumber,
                            data.isForceNumberMax,
                            data.message,
                            data.negativeColor,
                            data.negativeText,
                            data.neutralColor,
                            data.neutralText,
                            {
                                viewMain.dismissDialog()
                                data.onNegativeClick?.invoke()
                            },
                            {
                                viewMain.dismissDialog()
                                data.onNeutralClick?.invoke()
                            },
                            { input ->
                                viewMain.dismissDialog()
                                data.onPositiveClick?.invoke(input)
                            },
                            data.positiveColor,
                            data.positiveText,
                            data.title,
                        )
                    }
                }
                LocalDialogType.MULTI -> {
                    // The same title key applies to the multiline input, and inputMax is passed
                    // along with the initial text.
                    key(data.title) {
                        DialogInputMultiline(
                            data.input,
                            data.inputMax,
                            data.isForceDialog,
                            data.message,
                            data.negativeColor,
                            data.negativeText,
                            {
                                viewMain.dismissDialog()
                                data.onNegativeClick?.invoke()
                            },
                            { input ->
                                viewMain.dismissDialog()
                                data.onPositiveClick?.invoke(input)
                            },
                            data.positiveColor,
                            data.positiveText,
                            data.title,
                        )
                    }
                }
                LocalDialogType.SELECT -> {
                    // A select dialog has no positive button. Choosing an item closes the dialog
                    // and hands that item to onItemClick.
                    DialogSelect(
                        data.isForceDialog,
                        data.items,
                        data.negativeColor,
                        data.negativeText,
                        { item ->
                            viewMain.dismissDialog()
                            data.onItemClick?.invoke(item)
                        },
                        {
                            viewMain.dismissDialog()
                            data.onNegativeClick?.invoke()
                        },
                        data.title,
                    )
                }
                LocalDialogType.SHARE -> {
                    DialogInputShare(
                        data.isForceDialog,
                        data.negativeColor,
                        data.negativeText,
                        {
                            viewMain.dismissDialog()
                            data.onNegativeClick?.invoke()
                        },
                        { port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni ->
                            viewMain.dismissDialog()
                            // The nine values are forwarded in the order the lambda receives them,
                            // port through sni. This must match the parameter order of
                            // onPositiveShareClick. The dialog is prefilled from the share fields
                            // passed below.
                            data.onPositiveShareClick?.invoke(port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni)
                        },
                        data.positiveColor,
                        data.positiveText,
                        data.shareMethod,
                        data.sharePass,
                        data.sharePort,
                        data.sharePrivateKey,
                        data.shareProtocol,
                        data.sharePublicKey,
                        data.shareShortIds,
                        data.shareSni,
                        data.shareUUID,
                        data.shareUser,
                        data.title,
                    )
                }
                LocalDialogType.TOAST -> {
                    // DialogToast gets only a duration, a message and one dismiss callback.
                    // Closing it clears the dialog state and then runs onDismiss if set.
                    DialogToast(
                        data.duration,
                        data.message,
                        {
                            viewMain.dismissDialog()
                            data.onDismiss?.invoke()
                        },
                    )
                }
            }
        }
    }

    /**
     * This is the themed entry point. It passes the stored mainContent lambda as AppTheme's
     * content, so the theme is in place before mainContent reads it.
     */
    internal val themedMainContent: @Composable () -> Unit = {
        AppTheme(mainContent)
    }
}
