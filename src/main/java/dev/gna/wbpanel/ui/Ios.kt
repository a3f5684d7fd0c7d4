/*
 * Sets up the shared look of the app's screens: one palette instance, two font families and a
 * Material theme that applies them, followed by composables for grouped lists, rows, switches,
 * fields, segments, tiles, navigation bars, buttons and dialogs. Every component reads its colours
 * from the single top-level `ios` palette, so a colour changed there changes everywhere. Many
 * components accept several parameter names for the same slot and take the first non-null one
 * through an elvis chain; the order of each chain decides which wins when a caller passes more
 * than one. A Group is a rounded card whose rows are usually Cells, and each Cell draws its own
 * bottom divider unless the caller turns it off.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R

/** The app's palette, in the style of iOS grouped lists. */
class IosColors(
    val bg: Color = Color(0xFFF2F2F7),
    val bg3: Color = Color(0xFFE5E5EA),
    val card: Color = Color.White,
    val fill: Color = Color(0xFFE9E9EB),
    val label: Color = Color(0xFF000000),
    val labelSecondary: Color = Color(0x993C3C43),
    val secondary: Color = Color(0xFF8E8E93),
    val separator: Color = Color(0xFFD1D1D6),
    val blue: Color = Color(0xFF007AFF),
    val blueBg: Color = Color(0xFFE5F0FF),
    val red: Color = Color(0xFFFF3B30),
    val redBg: Color = Color(0xFFFFE5E3),
    val redDot: Color = Color(0xFFFF453A),
    val amberDot: Color = Color(0xFFFFB340),
    val green: Color = Color(0xFF34C759),
    val gray: Color = Color(0xFF8E8E93),
    val orange: Color = Color(0xFFFF9500),
    val purple: Color = Color(0xFFAF52DE),
    val teal: Color = Color(0xFF30B0C7),
    val indigo: Color = Color(0xFF5856D6),
    val nginx: Color = Color(0xFF009639),
    val apache: Color = Color(0xFFC92037),
    val litespeed: Color = Color(0xFF2C7BE5),
    val node: Color = Color(0xFF5FA04E),
    val python: Color = Color(0xFF3776AB),
    val radius: Dp = 12.dp,
)

/**
 * The single palette instance that every component here reads; it is built from the constructor
 * defaults only.
 */
val ios = IosColors()

/**
 * Top-level alias of the palette's corner radius, shared by groups, tiles, buttons and outlines so
 * their rounded corners match.
 */
val radius: Dp = ios.radius

/**
 * Monospace family with weights 400, 500 and 600; the first font gives no weight, so Font's
 * default normal weight applies. It is public so Cell and Field can switch text to it.
 */
val mono = FontFamily(
    Font(R.font.geist_mono_400), Font(R.font.geist_mono_500, FontWeight.Medium),
    Font(R.font.geist_mono_600, FontWeight.SemiBold),
)

/**
 * Proportional family that IosTheme applies to four typography styles; being private, other text
 * reaches it only through the theme.
 */
private val geist = FontFamily(
    Font(R.font.geist_400), Font(R.font.geist_500, FontWeight.Medium),
    Font(R.font.geist_600, FontWeight.SemiBold), Font(R.font.geist_700, FontWeight.Bold),
)

/**
 * Wraps content in a Material theme whose primary, background, surface and error colours come from
 * the palette, so stock Material widgets such as TextButton pick up the palette blue.
 */
@Composable
fun IosTheme(content: @Composable () -> Unit) {
    // Starts from the default Material 3 type scale, so only the four styles copied below change
    // font; their sizes and every other style keep the defaults.
    val base = Typography()
    // Only a light colour scheme is built, so the theme does not change with the system dark mode.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = ios.blue, background = ios.bg, surface = ios.card, error = ios.red),
        typography = base.copy(
            bodyLarge = base.bodyLarge.copy(fontFamily = geist), bodyMedium = base.bodyMedium.copy(fontFamily = geist),
            titleLarge = base.titleLarge.copy(fontFamily = geist), labelLarge = base.labelLarge.copy(fontFamily = geist),
        ),
        content = content,
    )
}

/**
 * Sets the accessibility description; IosSwitch and NavAction use it because their visuals carry
 * no readable text.
 */
private fun Modifier.described(text: String): Modifier = semantics { contentDescription = text }

/** A thin line in [color] along the top edge. */
fun Modifier.penTop(color: Color): Modifier = drawBehind {
    // The line runs along y = 0 across the full width, and since the 2 dp stroke is centred on
    // that edge, half of it falls above the node's top bound.
    drawLine(color, Offset(0f, 0f), Offset(size.width, 0f), 2.dp.toPx())
}

/**
 * The expression-bodied `when` has no else branch, so every glyph value must be listed here or the
 * code does not compile. Two glyphs may share an icon only by listing it twice.
 */
private fun Glyph.vector(): ImageVector = when (this) {
    Glyph.GLOBE -> Icons.Filled.Place
    Glyph.DATABASE -> Icons.Filled.List
    Glyph.SERVER -> Icons.Filled.Build
    Glyph.DOC -> Icons.Filled.Edit
    Glyph.SLIDERS -> Icons.Filled.Settings
    Glyph.LOCK -> Icons.Filled.Lock
    Glyph.FOLDER -> Icons.Filled.Home
    Glyph.POWER -> Icons.Filled.PlayArrow
    Glyph.PLUS -> Icons.Filled.Add
    Glyph.CLOCK -> Icons.Filled.DateRange
    Glyph.TRANSFER -> Icons.Filled.Refresh
    Glyph.APP -> Icons.Filled.Share
    Glyph.MORE -> Icons.Filled.MoreVert
    Glyph.QR -> Icons.Filled.Search
    Glyph.MAIL -> Icons.Filled.Email
}

/**
 * The icon gets no accessibility description; callers that need one set it on a parent, as
 * NavAction does.
 */
@Composable
fun GlyphIcon(glyph: Glyph, color: Color, size: Dp) =
    Icon(glyph.vector(), contentDescription = null, tint = color, modifier = Modifier.size(size))

/** A glyph on a rounded tile: white on [color] when filled, else [color] on a pale tile. */
@Composable
fun IconBadge(glyph: Glyph, color: Color, filled: Boolean = false) {
    // A 30 dp tile with 7 dp corners and an 18 dp glyph; the pale variant is the same colour at
    // 15% alpha, with the glyph in the full colour.
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(7.dp)).background(if (filled) color else color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(glyph, if (filled) Color.White else color, 18.dp) }
}

/**
 * A 10 dp circle, green when on and the palette's red dot colour when off.
 */
@Composable
fun StatusDot(on: Boolean) =
    Box(Modifier.size(10.dp).clip(CircleShape).background(if (on) ios.green else ios.redDot))

/**
 * A dot and a short label inside a capsule; the background, dot and text all follow the same flag,
 * green when up and grey when not.
 */
@Composable
fun StatusPill(text: String, up: Boolean = false) {
    // RoundedCornerShape(50) is a percentage, so the corner radius is half the height and the ends
    // of the pill are fully round whatever its size.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (up) ios.green.copy(alpha = 0.15f) else ios.fill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(up)
        Spacer(Modifier.width(6.dp))
        Text(text, color = if (up) ios.green else ios.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** A small label; red when [alert] says the state is wrong. */
@Composable
fun Stamp(text: String, alert: Boolean) = Text(
    text, color = if (alert) ios.red else ios.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (alert) ios.redBg else ios.fill)
        .padding(horizontal = 8.dp, vertical = 3.dp),
)

/**
 * Section header text, upper-cased and inset 16 dp so it lines up with the cell text inside a
 * Group.
 */
@Composable
fun Caption(text: String) =
    Text(text.uppercase(), color = ios.secondary, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, bottom = 6.dp))

/**
 * Screen title at 34 sp; a null subtitle leaves the title alone with nothing below it.
 */
@Composable
fun LargeTitle(title: String, subtitle: String?) {
    Column(Modifier.padding(horizontal = 4.dp)) {
        Text(title, color = ios.label, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = ios.secondary, fontSize = 15.sp) }
    }
}

/** An inset group of cells, with an optional header above and footer below. */
@Composable
fun Group(header: String? = null, footer: String? = null, bad: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Header and footer sit outside the rounded card, so they are drawn on the page background
    // rather than on the card.
    Column(Modifier.fillMaxWidth()) {
        header?.let { Caption(it) }
        // Content is clipped to the rounded shape so row ripples and dividers stop at the corners;
        // `bad` swaps the white card for the pale red one.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(if (bad) ios.redBg else ios.card),
            content = content,
        )
        // The footer is inset 16 dp on both sides, matching the start inset of the header caption.
        footer?.let { Text(it, color = ios.secondary, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp)) }
    }
}

/**
 * One row of a [Group]. The screens name the same slots in several ways: title or label; value,
 * detail, end, status, accessory or stateText on the right; subtitle, caption or line below; a
 * leading icon or badge; a trailing control or action.
 */
@Composable
fun Cell(
    title: String? = null,
    leading: (@Composable () -> Unit)? = null,
    subtitle: String? = null,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    label: String? = null, icon: (@Composable () -> Unit)? = null, badge: (@Composable () -> Unit)? = null,
    detail: String? = null, end: String? = null, status: String? = null, accessory: String? = null,
    stateText: String? = null, caption: String? = null, line: String? = null,
    tint: Color? = null, color: Color? = null, accent: Color? = null, labelColor: Color? = null,
    titleColor: Color? = null, valueColor: Color? = null, valueTint: Color? = null, detailColor: Color? = null,
    accessoryColor: Color? = null, stateColor: Color? = null,
    divider: Boolean = true, separator: Boolean = true, showDivider: Boolean = true, isLast: Boolean = false,
    chevron: Boolean = false, showChevron: Boolean = false,
    trailing: (@Composable () -> Unit)? = null, control: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    enabled: Boolean = true, disabled: Boolean = false, tappable: Boolean = true,
    destructive: Boolean = false, spinner: Boolean = false, multiline: Boolean = false,
    monoSubtitle: Boolean = false, mono: Boolean = false, titleMono: Boolean = false, green: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    // Either flag can disable the row: it is on only while `enabled` is true and `disabled` is
    // false.
    val on = enabled && !disabled
    // The left-hand text is the title, falling back to the label when no title is given.
    val text = title ?: label
    // The label goes to the right-hand side only when a title also exists, so Cell(title = "A",
    // label = "B") shows A left and B right, while Cell(label = "B") shows B on the left and
    // nothing on the right. Value wins over detail, end, status and stateText, in that order.
    val right = value ?: detail ?: end ?: status ?: stateText ?: label.takeIf { title != null }
    // The first non-null of subtitle, caption and line becomes the smaller text below the title.
    val below = subtitle ?: caption ?: line
    // Destructive overrides every passed colour; otherwise the first of five colour parameters is
    // used, falling back to the normal label colour.
    val titleTint = if (destructive) ios.red else tint ?: color ?: accent ?: labelColor ?: titleColor ?: ios.label
    // Accessory text has its own colour and is not tinted by this chain.
    val rightTint = valueColor ?: valueTint ?: detailColor ?: stateColor ?: ios.secondary
    // A disabled or non-tappable row drops its handler entirely, so it gets neither a ripple nor
    // click semantics.
    val click = onClick?.takeIf { on && tappable }
    // The clickable area is the whole column, so the divider line below the row is part of the tap
    // target.
    Column(Modifier.fillMaxWidth().then(if (click != null) Modifier.clickable(onClick = click) else Modifier)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            (leading ?: icon ?: badge)?.invoke()
            // Title and subtitle take the leftover width, so the right-hand items keep their
            // natural size and long titles are cut instead of pushing them off the row.
            Column(Modifier.weight(1f)) {
                text?.let {
                    // A disabled title keeps its tint at 40% alpha; it stays on one line unless
                    // multiline is set.
                    Text(it, color = if (on) titleTint else titleTint.copy(alpha = 0.4f), fontSize = 17.sp,
                        fontFamily = if (titleMono) dev.gna.wbpanel.ui.mono else null,
                        maxLines = if (multiline) Int.MAX_VALUE else 1)
                }
                // The subtitle allows two lines by default, and uses the mono font when either
                // monoSubtitle or mono is set.
                below?.let {
                    Text(it, color = ios.secondary, fontSize = 13.sp,
                        fontFamily = if (monoSubtitle || mono) dev.gna.wbpanel.ui.mono else null,
                        maxLines = if (multiline) Int.MAX_VALUE else 2)
                }
            }
            // The right-hand text stays on one line and defaults to the secondary grey.
            right?.let { Text(it, color = rightTint, fontSize = 15.sp, maxLines = 1) }
            // Accessory text is drawn in addition to the right-hand text, not instead of it, in
            // blue unless a colour is given.
            accessory?.let { Text(it, color = accessoryColor ?: ios.blue, fontSize = 15.sp) }
            // A check mark drawn after the value text when `green` is set.
            if (green) Text("✓", color = ios.green, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The spinner shows alongside any other trailing items rather than replacing them.
            if (spinner) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            (trailing ?: control ?: action ?: content)?.invoke()
            // Either chevron flag draws the arrow, always last in the row after any trailing
            // control.
            if (chevron || showChevron) Text("›", color = ios.separator, fontSize = 22.sp)
        }
        // All three divider flags must be true and isLast false for the divider to appear, so any
        // one of them turns it off. The 0.5 dp line starts 16 dp in, level with the row text.
        if (divider && separator && showDivider && !isLast) {
            Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(ios.separator))
        }
    }
}

/** A label and value row that opens something when tapped. */
@Composable
fun ListRow(label: String, value: String, onClick: () -> Unit) =
    Cell(label, value = value, chevron = true, onClick = onClick)

/** Two short lines of advice on a pale card. */
@Composable
fun Card(title: String, body: String) {
    // The card fills the width on the pale blue background and is not clipped, so its corners stay
    // square unless the parent clips them.
    Column(Modifier.fillMaxWidth().background(ios.blueBg).padding(16.dp)) {
        Text(title, color = ios.label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = ios.labelSecondary, fontSize = 14.sp)
    }
}

/**
 * When both handlers are null the Switch receives null and becomes passive, showing the state
 * without reacting to taps. onCheckedChange wins over onChange.
 */
@Composable
fun IosSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    onChange: ((Boolean) -> Unit)? = null,
    desc: String? = null,
    label: String? = null,
) {
    // The description falls back from contentDescription to desc to label; with none of them, no
    // semantics modifier is added.
    val what = contentDescription ?: desc ?: label
    // Only the checked track and thumb colours are set; the unchecked look keeps the Material
    // defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange ?: onChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(checkedTrackColor = ios.green, checkedThumbColor = Color.White),
        modifier = if (what != null) Modifier.described(what) else Modifier,
    )
}

/** A row with a switch; CheckRow and SoftToggle are the same control. */
@Composable
fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Cell(text, trailing = { IosSwitch(checked, onChange, text) }, onClick = { onChange(!checked) })

/**
 * Behaves exactly as CheckRow: tapping the row calls onChange with the negated value, and the
 * switch inside calls it too.
 */
@Composable
fun SoftToggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) = CheckRow(text, checked, onChange)

/**
 * A single-line outlined field; the label falls back to the hint, and numeric and decimal both
 * pick the same number keyboard, so decimal adds nothing beyond numeric.
 */
@Composable
fun Field(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String = "",
    numeric: Boolean = false,
    suffix: String? = null,
    label: String? = null,
    hint: String? = null,
    mono: Boolean = false,
    decimal: Boolean = false,
) {
    // The placeholder is always passed, so its text shows whenever the field is empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        label = (label ?: hint)?.let { { Text(it) } },
        placeholder = { Text(placeholder, color = ios.secondary) },
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        textStyle = TextStyle(fontFamily = if (mono) dev.gna.wbpanel.ui.mono else null, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric || decimal) KeyboardType.Number else KeyboardType.Text),
    )
}

/** One choice among [options], drawn as a row of segments. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    enabled: (T) -> Boolean = { true },
    onSelect: (T) -> Unit,
) {
    // The track uses the fill colour with 2 dp padding, and the selected segment shows as a
    // lighter card-coloured pill inside it.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(ios.fill).padding(2.dp)) {
        // Each option gets equal width; selection is matched with ==, so two equal options would
        // both look selected.
        options.forEach { o ->
            val on = enabled(o)
            // A disabled option ignores taps, while tapping the option already selected calls
            // onSelect again with the same value.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (o == selected) ios.card else Color.Transparent)
                    .clickable(enabled = on) { onSelect(o) }.padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels are cut to one line; disabled options are drawn in the secondary grey.
                Text(label(o), fontSize = 13.sp, maxLines = 1,
                    color = if (on) ios.label else ios.secondary,
                    fontWeight = if (o == selected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/** Shortcut tiles, two to a row. */
@Composable
fun TileGrid(tiles: List<Tile>, enabled: Boolean = true) {
    // Rows and the tiles within them are spaced 10 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) splits the list into pairs, so seven tiles become rows of 2, 2, 2 and 1.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { t ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(radius)).background(ios.card)
                            .clickable(enabled = enabled, onClick = t.onClick).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With the grid disabled, every badge turns grey and its taps are ignored,
                        // whatever each tile's own colour.
                        IconBadge(t.glyph, if (enabled) t.color else ios.gray, filled = true)
                        Text(t.label, color = if (enabled) ios.label else ios.secondary, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
                // A lone tile in the last row gets an equal-weight spacer beside it, so it keeps
                // half the width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** The bar on top of a screen: a back link, the title and an optional action. */
@Composable
fun NavBar(
    title: String,
    back: String? = null,
    onBack: () -> Unit = {},
    subtitle: String? = null,
    action: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // A Box layers three slots over one another: back link at the start, title in the centre and
    // action at the end.
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
        // The back link is always drawn, even when both back and subtitle are null, leaving just
        // the arrow, and tapping it calls onBack, which does nothing by default.
        Text("‹ " + (back ?: subtitle ?: ""), color = ios.blue, fontSize = 17.sp,
            modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onBack).padding(vertical = 10.dp))
        // The 96 dp side padding keeps the centred title clear of the back link and the action;
        // longer titles are cut to one line.
        Text(title, color = ios.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp))
        // The first of action, trailing and content fills the end slot; the rest are ignored.
        Box(Modifier.align(Alignment.CenterEnd)) { (action ?: trailing ?: content)?.invoke() }
    }
}

/**
 * A 40 dp circular tap target holding a 24 dp glyph, blue when enabled and grey with taps ignored
 * when not; the description is set on the box because the icon has none.
 */
@Composable
fun NavAction(glyph: Glyph, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onClick).described(description),
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(glyph, if (enabled) ios.blue else ios.secondary, 24.dp) }
}

/**
 * A Material text button, coloured by the theme's primary colour, which is the palette blue.
 */
@Composable
fun NavTextAction(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(onClick = onClick, enabled = enabled) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }

/**
 * Full-width button, blue with white text when enabled; when disabled it turns pale grey and
 * ignores taps.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(if (enabled) ios.blue else ios.bg3)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (enabled) Color.White else ios.secondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Wraps its text rather than filling the width; the border and text turn blue when enabled and
 * grey when disabled.
 */
@Composable
fun OutlineAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(radius)).border(1.dp, if (enabled) ios.blue else ios.separator, RoundedCornerShape(radius))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(text, color = if (enabled) ios.blue else ios.secondary, fontSize = 15.sp) }
}

/** A full-width button in [color], for the last action of a screen. */
@Composable
fun PairButton(text: String, color: Color, onClick: () -> Unit) {
    // Always clickable, with no enabled flag; the caller chooses the text colour on the white card
    // background.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(ios.card).clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = color, fontSize = 17.sp) }
}

/** An alert with a body, a confirm button and cancel. The screens name the confirm text, its
 *  action and the dismissal in several ways. */
@Composable
fun IosDialog(
    title: String,
    confirmText: String? = null,
    onConfirm: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    confirm: String? = null, confirmLabel: String? = null, positive: String? = null,
    onSave: (() -> Unit)? = null, onPositive: (() -> Unit)? = null, onCancel: (() -> Unit)? = null,
    destructive: Boolean = false, isDestructive: Boolean = false,
    enabled: Boolean = true, confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With no dismissal callback this is a no-op, so tapping outside or pressing cancel neither
    // closes the dialog nor changes any state.
    val dismiss = onDismiss ?: onCancel ?: {}
    // Either flag makes the confirm text red.
    val red = destructive || isDestructive
    // The confirm button is enabled only when both enabled flags are true; if no confirm callback
    // is given, it falls back to the dismissal, acting like cancel.
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = ios.card,
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) },
        confirmButton = {
            TextButton(onClick = onConfirm ?: onSave ?: onPositive ?: dismiss, enabled = enabled && confirmEnabled) {
                // The confirm text is the first non-null of four names, falling back to "OK".
                Text(confirmText ?: confirm ?: confirmLabel ?: positive ?: "OK", color = if (red) ios.red else ios.blue,
                    fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(androidx.compose.ui.res.stringResource(R.string.cancel), color = ios.blue) } },
    )
}
