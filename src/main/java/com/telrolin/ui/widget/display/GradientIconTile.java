package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.image.BufferedImage;

/**
 * A single icon tile in an icon grid or dock.
 *
 * Visual layers (bottom to top):
 *   1. Drop shadow (slightly offset black rounded rect at alpha 80)
 *   2. Gradient rounded rect (colorTop → colorBottom)
 *   3. Ring around the icon when selected
 *   4. Icon image or vector icon or letter fallback
 *   5. Optional PinBadge overlay (top-right corner)
 *   6. Label below icon, with pill bg when selected
 *
 * When selected, the icon size grows by hoverGrowLarge or hoverGrowSmall pixels
 * and gets a white ring at alpha 140.
 *
 * Usage:
 *   GradientIconTile tile = new GradientIconTile(cellX, cellY, cellW, cellH, labelText, colorTop, colorBottom);
 *   tile.iconName = "terminal";
 *   tile.onClick = () -> openApp();
 *   tile.render(d, isSelected);
 */
public class GradientIconTile implements Widget {

    public int x, y, cellW, cellH;
    public String label;

    // Icon content, checked in this order: image, vector icon name, letter fallback
    public BufferedImage iconImage = null;
    public String iconName = null;      // vector icon name, or a 1–2 char emoji
    public String letterFallback = null; // text drawn large

    // Badge
    public Boolean pinned = null;  // pin state to show in badge; null = no badge

    // Visual
    public int[] colorTop, colorBottom;

    // Label theme
    public int[] pillColor = Theme.ACCENT;
    public int pillAlpha = 255;
    public int[] labelColor = Theme.TEXT_PRIMARY;
    public int labelAlpha = 255;

    // Icon size bounds and growth when selected
    public int minIconSize = 20;
    public int maxIconSize = 40;
    public int hoverGrowThreshold = 32;
    public int hoverGrowLarge = 8;
    public int hoverGrowSmall = 4;

    // Selected ring
    public int[] ringColor = {255, 255, 255};
    public int ringAlpha   = 140;

    // Callbacks
    public Runnable onClick;
    public Runnable onRightClick;

    public GradientIconTile(int x, int y, int cellW, int cellH,
    String label, int[] colorTop, int[] colorBottom) {
        this.x = x; this.y = y;
        this.cellW = cellW; this.cellH = cellH;
        this.label = label;
        this.colorTop    = colorTop;
        this.colorBottom = colorBottom;
    }

    // ── Input handling ────────────────────────────────────────────────────────

    @Override
    public void handleInput(Input in) {
        // A null input is ignored.
        if (in == null) return;
        int mx = in.getMouseX(), my = in.getMouseY();

        // The left press and the right click are checked independently. The press is not consumed.
        if (in.isMousePressed() && contains(mx, my)) {
            if (onClick != null) onClick.run();
        }
        // A right click inside the cell is consumed even when onRightClick is null.
        if (in.isMouseRightClicked() && contains(mx, my)) {
            if (onRightClick != null) onRightClick.run();
            in.consumeRightClick();
        }
    }

    public boolean contains(int mx, int my) {
        // The hit area is the whole cell, not just the icon. Right and bottom edges are exclusive.
        return mx >= x && mx < x + cellW && my >= y && my < y + cellH;
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        // This always draws unselected.
        render(d, false);
    }

    /** Render with an explicit selected state. */
    public void render(Display d, boolean selected) {
        // Compute icon size from available space, clamped, grown when selected
        int maxW = cellW - 16;
        int maxH = cellH - 24;
        // The available space is clamped to minIconSize–maxIconSize, with min winning if they
        // cross. For example, an 80×90 cell gives min(64, 66) = 64, which clamps to 40.
        int iconSize = Math.max(minIconSize, Math.min(maxIconSize, Math.min(maxW, maxH)));
        int iconCX = x + cellW / 2;
        // The icon is raised 12 px above the cell centre to leave room for the label.
        int iconCY = y + cellH / 2 - 12;
        // Growth comes after the clamp. A selected 40 px icon becomes 48, and a 24 px icon becomes
        // 28.
        if (selected) iconSize += (iconSize > hoverGrowThreshold ? hoverGrowLarge : hoverGrowSmall);

        // ── Layer 1: Drop shadow ──────────────────────────────────────────────
        d.setColor(0, 0, 0, 80);
        // The shadow is offset 2 px right and 6 px down from the body.
        d.fillRoundRect(iconCX - iconSize / 2 + 2, iconCY - iconSize / 2 + 6, iconSize, iconSize, 18);

        // ── Layer 2: Gradient body ───────────────────────────────────────────
        d.drawGradientRoundRect(iconCX - iconSize / 2, iconCY - iconSize / 2, iconSize, iconSize, 18, colorTop[0], colorTop[1], colorTop[2], colorBottom[0], colorBottom[1], colorBottom[2], true);

        // ── Layer 3: Selected ring ────────────────────────────────────────────
        if (selected) {
            d.setColor(ringColor[0], ringColor[1], ringColor[2], ringAlpha);
            // The ring sits 2 px outside the body. Its corner radius of 20 follows the body's 18.
            d.drawRoundRect(iconCX - iconSize / 2 - 2, iconCY - iconSize / 2 - 2, iconSize + 4, iconSize + 4, 20);
        }

        // ── Layer 4: Icon ─────────────────────────────────────────────────────
        boolean isEmoji = iconName != null && iconName.length() <= 2 && !iconName.isEmpty() && !iconName.equals("pc");
        // Content priority is image, then vector name, then text. A non-empty iconName of at most
        // two characters, other than "pc", is drawn as text. If no content is set, nothing is
        // drawn.
        if (iconImage != null) {
            // The padding is a sixth per side. For example, a 48 px icon draws a 32×32 image.
            int padding = iconSize / 6;
            int iw = iconSize - padding * 2;
            int ih = iconSize - padding * 2;
            d.drawBufferedImage(iconImage, iconCX - iw / 2, iconCY - ih / 2, iw, ih);
        } else if (iconName != null && !isEmoji) {
            int padding = iconSize / 6;
            d.drawVectorIcon(iconName, iconCX - iconSize / 2 + padding, iconCY - iconSize / 2 + padding, iconSize - padding * 2, 255, 255, 255);
        } else if (letterFallback != null || isEmoji) {
            String fb = isEmoji ? iconName : letterFallback;
            d.setFont("SansSerif", 0, iconSize / 2);
            int ew = d.getTextWidth(fb);
            Label lfLbl = new Label(iconCX - ew/2, iconCY + iconSize/3, ew + 2, fb);
            lfLbl.fontName = "SansSerif";
            lfLbl.fontStyle = 0;
            lfLbl.fontSize = iconSize / 2;
            lfLbl.color = new int[]{255, 255, 255};
            lfLbl.render(d);
        }

        // ── Layer 5: Pin badge ────────────────────────────────────────────────
        if (pinned != null) {
            int badgeR = 10;
            // The badge centre sits 8 px inside the icon's top-right corner. For example, with
            // size 40, that is iconCX+12 and iconCY-12.
            int badgeX = iconCX + iconSize / 2 - badgeR + 2;
            int badgeY = iconCY - iconSize / 2 + badgeR - 2;
            new PinBadge(badgeX, badgeY, pinned).render(d);
        }

        // ── Layer 6: Label ────────────────────────────────────────────────────
        int fontSize = Math.max(9, iconSize / 5);
        // The font is set before any measuring, with the same style the label is drawn with, so
        // widths match.
        d.setFont("SansSerif", selected ? 1 : 0, fontSize);

        String displayLabel = label;
        int maxLabelWidth = cellW - 4;
        // label must be non-null. Characters are dropped one at a time until the text plus "..."
        // fits. The text stops at one character, so it can still overflow.
        if (d.getTextWidth(displayLabel) > maxLabelWidth) {
            while (displayLabel.length() > 1
            && d.getTextWidth(displayLabel + "...") > maxLabelWidth) {
                displayLabel = displayLabel.substring(0, displayLabel.length() - 1);
                }
                displayLabel = displayLabel + "...";
            }
            int lw = d.getTextWidth(displayLabel);
            int labelY = iconCY + iconSize / 2 + 8;

            // Pill background when selected
            if (selected) {
                // The pill adds 8 px each side. Its radius of 10 on a height of 20 gives fully
                // round ends.
                int labelW = lw + 16;
                int labelX = iconCX - labelW / 2;
                Panel lBg = new Panel(labelX, labelY, labelW, 20);
                lBg.color = pillColor;
                lBg.alpha = pillAlpha;
                lBg.radius = 10;
                lBg.bordered = false;
                lBg.render(d);
            }

            Label tLbl = new Label(iconCX - lw / 2, labelY, lw + 2, displayLabel);
            tLbl.Height = 20;
            tLbl.fontName = "SansSerif";
            tLbl.fontStyle = selected ? 1 : 0;
            tLbl.fontSize = fontSize;
            // A selected label is always white at full alpha, ignoring labelColor and labelAlpha.
            tLbl.color = selected ? new int[]{255, 255, 255} : labelColor;
            tLbl.alpha = selected ? 255 : labelAlpha;
            tLbl.render(d);
        }
}
