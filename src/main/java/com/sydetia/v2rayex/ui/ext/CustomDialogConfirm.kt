/*
 * Shows a modal confirmation dialog with Jetpack Compose: a title row, an HTML-formatted message,
 * an optional dropdown, optional banner and native ad slots, and up to three underlined text
 * buttons. The dropdown choice is kept in one remembered state that is seeded once, updated on
 * each pick, and handed to the positive callback. The ad slots read the current values of
 * StateFlows on Ads and show a spinner, an ad, or nothing, depending on their loading flags and ad
 * objects. With isForceDialog set, back press and outside taps no longer close the dialog, so only
 * the buttons can end it.
 */
package com.sydetia.v2rayex.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sydetia.v2rayex.Ads
import com.sydetia.v2rayex.BannerAd
import com.sydetia.v2rayex.BannerAdIs
import com.sydetia.v2rayex.NativeAd
import com.sydetia.v2rayex.NativeAdIs
import com.sydetia.v2rayex.ui.theme.backgroundColor1

/**
 * Results leave only through the callbacks, and the dialog does not hide itself: it stays on
 * screen as long as the caller keeps it in composition. A button is drawn only when both its text
 * and its click callback are non-null, so text alone shows nothing.
 */
@Composable
fun DialogConfirm(
    dropdownItems: List<String>? = null,
    dropdownSelected:String = "",
    dropdownSelectedAction: ((String) -> Unit)? = null,
    isForceDialog: Boolean = false,
    isForceMessageMaxLines: Int = 0,
    isShowBannerAds:Boolean = false,
    isShowNativeAds:Boolean = false,
    message: String,
    negativeColor: Color = com.sydetia.v2rayex.ui.theme.negativeColor,
    negativeText: String? = null,
    neutralColor: Color = com.sydetia.v2rayex.ui.theme.neutralColor,
    neutralText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onNeutralClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.v2rayex.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
    titleIcon: Int? = null,
) {

    // The state is remembered with no keys, so its first value is computed only once and later
    // changes to dropdownSelected or dropdownItems do not reset it. The first value is chosen this
    // way: preset "B" gives "B"; preset "" with items ["A","B"] gives "A"; preset "" with null or
    // empty items gives "". A preset is used even if it is not in the list.
    val state = remember { mutableStateOf(
        if (dropdownSelected.isNotEmpty())dropdownSelected
        else if (dropdownItems?.isNotEmpty() == true)dropdownItems.first()
        else "") }

    // A dismiss request (back press or outside tap) is routed to onNegativeClick, so a null
    // negative callback makes dismissal do nothing. In forced mode the request is ignored, and
    // both dismiss properties are turned off as well. usePlatformDefaultWidth = false lets the
    // card use the full width minus its own 16dp horizontal padding.
    Dialog(
        onDismissRequest = {
            if (!isForceDialog) onNegativeClick?.invoke()
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ) {
        // The card background is backgroundColor1 at 95% opacity, so whatever is behind the dialog
        // shows through slightly. The outline comes from the theme's outlineVariant color.
        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp) // padding toàn Dialog
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor1.copy(
                    alpha = 0.95f
                ),
                contentColor = com.sydetia.v2rayex.ui.theme.foregroundColor1
            ),
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp) // padding nội dung
            ) {
                // The title row keeps the optional icon and the title text vertically centred on
                // one line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is drawn only when a drawable resource id is passed. It is cropped
                    // to a 36x24dp box, clipped, and given a thin border with the same 4dp corner
                    // radius.
                    if (titleIcon != null) {
                        Image(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .width(36.dp)
                                .height(24.dp)
                                .border(
                                    width = 0.5.dp,
                                    color = MaterialTheme.colorScheme.outlineVariant,
                                    shape = RoundedCornerShape(4.dp)
                                ),
                            painter = painterResource(titleIcon), contentDescription = null,
                            contentScale = ContentScale.Crop
                        )
                        HSpacer(8.dp)
                    }
                    // Long titles are cut to two lines and end with an ellipsis.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }

                VSpacer()

                // The message is parsed as HTML, so tags in it become styling. A positive
                // isForceMessageMaxLines caps the line count; for example, 3 truncates at the
                // third line with an ellipsis. Zero or a negative value means no limit.
                Text(
                    text = AnnotatedString.fromHtml(message),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (isForceMessageMaxLines > 0) isForceMessageMaxLines else Int.MAX_VALUE,
                )

                // The dropdown appears only for a non-null, non-empty list. A pick updates the
                // local state first, which the positive button later reads, and then notifies
                // dropdownSelectedAction.
                if (!dropdownItems.isNullOrEmpty()) {
                    VSpacer()

                    DropdownList(
                        list = dropdownItems,
                        selected = state.value,
                        onSelected = {
                            state.value = it
                            dropdownSelectedAction?.invoke(it)
                        }
                    )
                }

                // The four banner flows are collected only while isShowBannerAds is true, because
                // the collection calls sit inside this branch.
                if (isShowBannerAds) {
                    val bannerB = Ads.bannerB.collectAsStateWithLifecycle().value
                    val bannerBLoading = Ads.bannerBLoading.collectAsStateWithLifecycle().value
                    val bannerIsB = Ads.bannerIsB.collectAsStateWithLifecycle().value
                    val bannerIsBLoading = Ads.bannerIsBLoading.collectAsStateWithLifecycle().value


                    // Space is reserved when either banner source is loading or has an ad. When
                    // every flag is false and both ads are null, the slot and its spacing are left
                    // out.
                    if(bannerBLoading ||bannerB != null || bannerIsBLoading || bannerIsB != null) {
                        VSpacer()
                        // The banner area is a fixed 300x250dp box, centred across the card width,
                        // with rounded corners and a solid background.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentWidth(Alignment.CenterHorizontally)
                                .size(300.dp, 250.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(4294967295)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner shows only while something is loading and neither ad
                            // object exists yet. For example, bannerBLoading true with a non-null
                            // bannerIsB skips the spinner and shows BannerAdIs.
                            if((bannerBLoading || bannerIsBLoading) && (bannerB == null && bannerIsB == null)){
                                Box(modifier = Modifier.size(64.dp),
                                    contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.fillMaxSize(),
                                        color = backgroundColor1,
                                        strokeWidth = 8.dp,
                                        trackColor = backgroundColor1.copy(alpha = 0.5f)
                                    )
                                    Text(
                                        text = "Ads", // Ký tự hoặc số muốn hiện ở giữa
                                        color =  backgroundColor1,
                                        fontSize = 12.sp
                                    )
                                }
                            }else {
                                // When both ad objects are present, bannerB wins and bannerIsB is
                                // not shown.
                                if (bannerB != null) BannerAd(
                                    bannerB
                                )
                                else if (bannerIsB != null) BannerAdIs(
                                    bannerIsB
                                )
                            }
                        }
                    }
                }
                // The native slot follows the same rules as the banner slot. Unlike the banner, it
                // takes the full width with a minimum height of 233dp instead of a fixed size, so
                // a taller ad can grow the box.
                if (isShowNativeAds) {

                    val nativeA = Ads.nativeA.collectAsStateWithLifecycle().value
                    val nativeALoading = Ads.nativeALoading.collectAsStateWithLifecycle().value
                    val nativeIs = Ads.nativeIs.collectAsStateWithLifecycle().value
                    val nativeIsLoading = Ads.nativeIsLoading.collectAsStateWithLifecycle().value

                    if(nativeALoading ||nativeA != null || nativeIsLoading || nativeIs != null) {
                        VSpacer()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 233.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(4294967295)),
                            contentAlignment = Alignment.Center
                        ) {
                            // As with the banner, the spinner hides as soon as either native ad
                            // object is available, even if the other source is still loading.
                            if((nativeALoading || nativeIsLoading) && (nativeA == null && nativeIs == null)){
                                Box(modifier = Modifier.size(64.dp),
                                    contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.fillMaxSize(),
                                        color = backgroundColor1,
                                        strokeWidth = 8.dp,
                                        trackColor = backgroundColor1.copy(alpha = 0.5f)
                                    )
                                    Text(
                                        text = "Ads", // Ký tự hoặc số muốn hiện ở giữa
                                        color =  backgroundColor1,
                                        fontSize = 12.sp
                                    )
                                }
                            }else {
                                // nativeA takes priority over nativeIs. Only nativeA is passed the
                                // extra "full" argument.
                                if (nativeA != null) NativeAd(
                                    Modifier.wrapContentSize(),
                                    nativeA,
                                    "full"
                                )
                                else if (nativeIs != null) NativeAdIs(Modifier.wrapContentSize(), nativeIs)
                            }
                        }
                    }
                }

                HLSpacer()

                // The negative and positive buttons share one evenly spaced row. The neutral
                // button sits on its own line below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The negative callback gets no arguments, so the dropdown choice is
                        // dropped on that path.
                        if (negativeText != null && onNegativeClick != null) TextButton(onClick = {
                            onNegativeClick()
                        }) {
                            Text(
                                text = negativeText,
                                color = negativeColor,
                                textDecoration = TextDecoration.Underline
                            )
                        }

                        // Whether the separator appears depends only on the two button texts, not
                        // on their callbacks.
                        if (negativeText != null && positiveText != null) VLSpacer()

                        // The positive callback receives the current dropdown state. That value is
                        // "" when there is neither a preset nor any list items.
                        if (positiveText != null && onPositiveClick != null) TextButton(onClick = {
                            onPositiveClick(state.value)
                        }) {
                            Text(
                                text = positiveText,
                                color = positiveColor,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                    }

                    // align(CenterHorizontally) overrides the column's End alignment, so the
                    // neutral button is centred under the row.
                    if (neutralText != null && onNeutralClick != null) TextButton(onClick = {
                        onNeutralClick()
                    },modifier = Modifier.align(Alignment.CenterHorizontally)) {
                        Text(
                            text = neutralText,
                            color = neutralColor,
                            textDecoration = TextDecoration.Underline
                        )
                    }
                }
            }
        }
    }
}
