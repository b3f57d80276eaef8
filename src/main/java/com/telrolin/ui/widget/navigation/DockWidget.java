/*
 * Draws a centred bottom dock of icon tiles, split into a fixed leading group and a horizontally
 * scrolling group, and maps mouse and wheel input onto it. layout computes the geometry and caches
 * it in private fields. contains, indexAt, handleHover, handleClick, scrollToSelected and render
 * all read those cached values, so layout must run first and again whenever the screen, the items
 * or the sizing fields change. Hover, selection and scroll offset are the shared state: clicks and
 * arrows change the selection, the selection drives scrolling, and render reads all three to lift,
 * badge and label the tiles.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.GradientRoundRectWidget;
import com.telrolin.ui.widget.display.PinBadge;
import com.telrolin.ui.widget.display.VectorIconWidget;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * 居中 Dock。
 * <p>玻璃胶囊底板 + 固定区/滚动区分割线 + 圆角图标卡 + 右上角钉选徽标 + 选中项下方圆点 + Tooltip。
 * <p>固定区之后的条目超出屏幕宽度时可滚动，两侧显示箭头。
 */
public class DockWidget implements Widget {

    /**
     * Dock 条目。
     */
    public static class Item {
        public String name;
        public String icon;
        public BufferedImage iconImage;
        /**
         * Packed 0xRRGGBB colours for the top and bottom of the tile gradient; render unpacks the
         * three low bytes and ignores anything above them.
         */
        public int colorTop;
        public int colorBot;
        /**
         * A flat item is drawn as a plain dark tile instead of a gradient and never gets a pin
         * badge, so a click there is always a normal item click.
         */
        public boolean flat;
        /**
         * Only selects the PinBadge look; nothing in this class toggles it, so the onPinClick
         * handler has to update it.
         */
        public boolean isPinned;

        public Item(String name, String icon, int c1, int c2) {
            this.name = name;
            this.icon = icon;
            this.colorTop = c1;
            this.colorBot = c2;
        }
    }

    /**
     * Indexes into this list are what selectedIndex, hoverIndex and both callbacks carry.
     */
    public List<Item> items = new ArrayList<Item>();
    /**
     * 固定区物品数（不随滚动移动）
     */
    public int fixedCount = 1;
    public int selectedIndex = 0;
    /**
     * Receives the index of a tile clicked outside its pin badge, after selectedIndex has already
     * been set to that index.
     */
    public IntConsumer onItemClick;
    /**
     * Receives the index whose pin badge was hit; the selection is left unchanged.
     */
    public IntConsumer onPinClick;
    public boolean showTooltip = true;
    public int iconSize = 44;
    public int spacing = 14;
    public int padding = 18;
    public int barHeight = 76;
    public int bottomMargin = 12;

    // 布局缓存
    private int dockX, dockY, viewW, fullW;
    /**
     * dividerX sits midway between the last fixed icon's right edge and the first scroll slot.
     * With dockX 32, padding 18, cell 58, spacing 14 and gap 42, the fixed icon ends at 94, the
     * slot starts at 150 and dividerX is 122.
     */
    private int dividerX;
    private int separatorGap;
    /**
     * Screen-x bounds of the scroll viewport; only scroll-area tiles lying fully between them are
     * drawn.
     */
    private int scrollLeft, scrollRight;
    private int maxScroll;

    /**
     * -1 means no tile under the pointer, which includes the arrows, the gap and the padding.
     */
    private int hoverIndex = -1;
    private int scrollOffset = 0;
    /**
     * Kept separate from hoverIndex so that the hover tooltip shows only while the pointer is
     * inside the dock.
     */
    private boolean hoverInside = false;

    /**
     * A slot is an icon plus the spacing after it; the last slot's spacing is subtracted again
     * when widths are summed.
     */
    private int cellSize() {
        return iconSize + spacing;
    }

    /**
     * The separator gap, and a wider 42-pixel right pad that leaves room for the right arrow,
     * appear only when both groups are non-empty. If the full width exceeds the screen width minus
     * 20, the view keeps the fixed group plus as many whole scroll slots as fit, at least one.
     * Example: ten items, one of them fixed, with default sizes on a screen 500 wide give fullW
     * 668 and room for (480 - 160) / 58 = 5 slots, so viewW is 436, dockX is 32 and maxScroll is
     * 232.
     */
    public void layout(int screenW, int screenH) {
        int n = items.size();
        int cell = cellSize();
        separatorGap = (fixedCount > 0 && fixedCount < n) ? 42 : 0;
        int rightPad = (fixedCount > 0 && fixedCount < n) ? 42 : padding;
        fullW = n * cell - spacing + padding + rightPad + separatorGap;
        viewW = fullW;
        if (fullW > screenW - 20) {
            int maxScrollable = Math.max(1, (screenW - 20 - (padding + rightPad + separatorGap + fixedCount * cell)) / cell);
            viewW = padding + rightPad + separatorGap + fixedCount * cell + maxScrollable * cell - spacing;
        }
        dockX = (screenW - viewW) / 2;
        dockY = screenH - barHeight - bottomMargin;
        maxScroll = Math.max(0, fullW - viewW);
        // The old offset is clamped again against the new maxScroll, so shrinking content or a
        // wider screen cannot leave it past the end.
        scrollOffset = clampScroll(scrollOffset);
        dividerX = dockX + padding + fixedCount * cell - spacing / 2 + separatorGap / 2;
        scrollLeft = dockX + padding + fixedCount * cell + separatorGap;
        scrollRight = dockX + viewW - rightPad;
    }

    public boolean contains(int mx, int my) {
        return mx >= dockX && mx < dockX + viewW && my >= dockY && my < dockY + barHeight;
    }

    /**
     * Positions are measured from the first icon. A slot includes its trailing spacing, so the
     * space between two icons maps to the icon on its left. Points left of the gap's midpoint use
     * fixed slots, and a slot at or past fixedCount there means the gap itself. Points right of it
     * are shifted by the scroll offset and the gap. In the layout example, x 200 gives rel 150,
     * which lies in the scroll area, and (150 + 0 - 42) / 58 is item 1.
     */
    public int indexAt(int mx, int my) {
        if (!contains(mx, my)) return -1;
        if (overLeftArrow(mx) || overRightArrow(mx)) return -1;
        int rel = mx - dockX - padding;
        if (rel < 0) return -1;
        int cell = cellSize();
        int idx;
        if (rel < fixedCount * cell + separatorGap / 2) {
            idx = rel / cell;
            if (idx >= fixedCount) return -1;
        } else {
            if (mx < scrollLeft || mx > scrollRight) return -1;
            idx = (rel + scrollOffset - separatorGap) / cell;
        }
        return (idx >= 0 && idx < items.size()) ? idx : -1;
    }

    /**
     * Returns true only when the hovered index changed, so callers can repaint only on real
     * changes.
     */
    public boolean handleHover(int mx, int my) {
        hoverInside = contains(mx, my);
        int idx = indexAt(mx, my);
        if (idx != hoverIndex) {
            hoverIndex = idx;
            return true;
        }
        return false;
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative result is wrapped by adding n: with
     * five items, index 0 and delta -1 give -1 and then 4. The new selection is then scrolled into
     * view.
     */
    public void moveSelection(int delta) {
        int n = items.size();
        if (n == 0) return;
        selectedIndex = (selectedIndex + delta) % n;
        if (selectedIndex < 0) selectedIndex += n;
        scrollToSelected();
    }

    /**
     * Each wheel step moves the selection by one item rather than scrolling by pixels.
     */
    public void handleScroll(int delta) {
        moveSelection(delta);
    }

    /**
     * Uses the same position formula render uses for tiles, before the hover lift is applied.
     */
    private int getIconX(int idx) {
        if (idx < fixedCount) return dockX + padding + idx * cellSize();
        return dockX + padding + idx * cellSize() + separatorGap - scrollOffset;
    }

    /**
     * Any click inside the dock returns true, even on padding or the gap, so the click is
     * consumed. Arrows step the selection. On a tile that shows its pin badge, the badge circle is
     * tested first; a hit calls onPinClick and stops there.
     */
    public boolean handleClick(int mx, int my) {
        if (!contains(mx, my)) return false;
        if (overLeftArrow(mx)) {
            moveSelection(-1);
            return true;
        }
        if (overRightArrow(mx)) {
            moveSelection(1);
            return true;
        }

        int idx = indexAt(mx, my);
        if (idx >= 0) {
            Item item = items.get(idx);
            if (!item.flat && (idx == hoverIndex || idx == selectedIndex)) {
                int drawSize = iconSize;
                int drawX = getIconX(idx);
                // The extra 6 matches render's lift, which always applies here because the badge
                // is drawn only on hovered or selected tiles.
                int drawY = dockY + (barHeight - iconSize) / 2 - 6;
                int badgeR = 10;
                int badgeX = drawX + drawSize - badgeR + 2;
                int badgeY = drawY + badgeR - 2;
                // Comparing the squared distance with the squared radius avoids a square root.
                int dist = (mx - badgeX) * (mx - badgeX) + (my - badgeY) * (my - badgeY);
                if (dist <= badgeR * badgeR) {
                    if (onPinClick != null) onPinClick.accept(idx);
                    return true;
                }
            }
            selectedIndex = idx;
            if (onItemClick != null) onItemClick.accept(idx);
        }
        return true;
    }

    /**
     * Fixed items never need scrolling. For the others, the offset moves just far enough to bring
     * the icon's left or right edge inside the viewport. In the layout example, item 7 at offset 0
     * spans 498 to 542, past scrollRight at 426, so the offset grows by 116 and the icon ends
     * exactly at 426.
     */
    public void scrollToSelected() {
        if (selectedIndex < fixedCount) return;
        int itemLeft = dockX + padding + selectedIndex * cellSize() + separatorGap - scrollOffset;
        if (itemLeft < scrollLeft) {
            scrollOffset -= (scrollLeft - itemLeft);
        } else if (itemLeft + iconSize > scrollRight) {
            scrollOffset += (itemLeft + iconSize - scrollRight);
        }
        scrollOffset = clampScroll(scrollOffset);
    }

    private int clampScroll(int v) {
        return Math.max(0, Math.min(v, maxScroll));
    }

    /**
     * Arrows exist only when content overflows. The left one covers the strip between the divider
     * and the scroll area; the right one covers everything past scrollRight.
     */
    private boolean overLeftArrow(int mx) {
        return maxScroll > 0 && mx >= dividerX && mx < scrollLeft;
    }

    private boolean overRightArrow(int mx) {
        return maxScroll > 0 && mx > scrollRight;
    }

    @Override
    public void render(Display d) {
        int n = items.size();
        if (n == 0) return;
        int cell = cellSize();

        // Dock drop shadow
        d.setColor(0, 0, 0, 70);
        d.fillRoundRect(dockX - 2, dockY + 6, viewW + 4, barHeight, 28);
        // Capsule glass background
        Panel glass = new Panel(dockX, dockY, viewW, barHeight);
        glass.radius = 26;
        glass.color = new int[]{255, 255, 255};
        glass.alpha = 45;
        glass.lineColor = new int[]{255, 255, 255};
        glass.lineAlpha = 75;
        glass.render(d);

        d.setClip(dockX, dockY, viewW, barHeight);

        // Vertical divider
        if (separatorGap > 0 && dividerX > dockX && dividerX < dockX + viewW) {
            Divider divider = Divider.vertical(dividerX, dockY + 14, barHeight - 28);
            divider.color = new int[]{255, 255, 255};
            divider.alpha = 60;
            divider.render(d);
        }

        String hoverTooltipName = null;
        int hoverTooltipCx = 0;
        String selectedTooltipName = null;
        int selectedTooltipCx = 0;

        // Items
        for (int i = 0; i < n; i++) {
            int bx;
            if (i < fixedCount) {
                // The clip is reset for each tile because scroll tiles narrow it.
                d.setClip(dockX, dockY, viewW, barHeight);
                bx = dockX + padding + i * cell;
            } else {
                bx = dockX + padding + i * cell + separatorGap - scrollOffset;
                // Tiles that are only partly inside the viewport are skipped rather than cut.
                if (bx < scrollLeft || bx + iconSize > scrollRight) continue;
                // The clip reaches 6 pixels beyond the viewport on each side so that the selection
                // halo, which extends 5 pixels, keeps its edges.
                d.setClip(scrollLeft - 6, dockY, (scrollRight - scrollLeft + 12), barHeight);
            }
            int by = dockY + (barHeight - iconSize) / 2;
            // Hovered and selected tiles are raised by 6 pixels.
            int lift = (i == hoverIndex || i == selectedIndex) ? 6 : 0;
            int drawSize = iconSize;
            int drawX = bx;
            int drawY = by - lift;

            // Selected halo frame
            if (i == selectedIndex) {
                Panel halo = new Panel(drawX - 5, drawY - 5, drawSize + 10, drawSize + 10);
                halo.radius = 18;
                halo.color = new int[]{255, 255, 255};
                halo.alpha = 60;
                halo.lineColor = new int[]{255, 255, 255};
                halo.lineAlpha = 160;
                halo.render(d);
            }

            Item item = items.get(i);
            if (item.flat) {
                Panel tile = new Panel(drawX, drawY, drawSize, drawSize);
                tile.radius = 14;
                tile.bordered = false;
                tile.color = new int[]{60, 60, 70};
                tile.alpha = 200;
                tile.render(d);
            } else {
                int[] top = {(item.colorTop >> 16) & 0xFF, (item.colorTop >> 8) & 0xFF, item.colorTop & 0xFF};
                int[] bot = {(item.colorBot >> 16) & 0xFF, (item.colorBot >> 8) & 0xFF, item.colorBot & 0xFF};
                new GradientRoundRectWidget(drawX, drawY, drawSize, drawSize, 14, top, bot, true).render(d);
            }

            // The icon inset is 9/40 of the tile; for 44 pixels, 44 * 9 / 40 = 9 in integer math,
            // leaving a 26-pixel icon. A supplied image takes precedence over the vector icon
            // name.
            int iconPad = drawSize * 9 / 40;
            if (item.iconImage != null) {
                int iw = drawSize - iconPad * 2;
                d.drawBufferedImage(item.iconImage, drawX + iconPad, drawY + iconPad, iw, iw);
            } else {
                VectorIconWidget vi = new VectorIconWidget(drawX + iconPad, drawY + iconPad,
                        drawSize - iconPad * 2, item.icon);
                vi.color = new int[]{255, 255, 255};
                vi.render(d);
            }

            // Top-right pin badge
            if (!item.flat && (i == hoverIndex || i == selectedIndex)) {
                int badgeR = 10;
                int badgeX = drawX + drawSize - badgeR + 2;
                int badgeY = drawY + badgeR - 2;
                new PinBadge(badgeX, badgeY, item.isPinned).render(d);
            }

            // Selected: small dot under item
            if (i == selectedIndex) {
                // The dot uses the unlifted bx so it stays near the bar's bottom edge.
                CircleWidget dot = new CircleWidget(bx + iconSize / 2, dockY + barHeight - 8, 2,
                        new int[]{255, 255, 255});
                dot.alpha = 230;
                dot.render(d);
                selectedTooltipName = item.name;
                // Tooltip centres are clamped to at least 20 pixels inside either end of the dock.
                selectedTooltipCx = Math.max(dockX + 20, Math.min(bx + iconSize / 2, dockX + viewW - 20));
            }

            if (i == hoverIndex) {
                hoverTooltipName = item.name;
                hoverTooltipCx = Math.max(dockX + 20, Math.min(bx + iconSize / 2, dockX + viewW - 20));
            }
        }
        d.clearClip();

        if (showTooltip) {
            // The hover label wins only while the pointer is inside the dock. Otherwise the
            // selected item's name is shown, and a selected tile skipped as off-viewport gets no
            // label.
            if (hoverIndex >= 0 && hoverTooltipName != null && hoverInside) {
                new DockLabel().render(d, hoverTooltipCx, dockY - 14, hoverTooltipName);
            } else if (selectedIndex >= 0 && selectedTooltipName != null) {
                new DockLabel().render(d, selectedTooltipCx, dockY - 14, selectedTooltipName);
            }
        }

        // Scroll arrows ◀ ▶
        if (maxScroll > 0) {
            // The left arrow is centred between the divider and the scroll area, and the right
            // arrow in the right pad; both are always drawn enabled.
            renderArrow(d, (dividerX + scrollLeft) / 2, "prev", true);
            renderArrow(d, scrollRight + (dockX + viewW - scrollRight) / 2, "next", true);
        }
    }

    /**
     * A translucent dark disc of radius 12 is drawn under the icon so the arrow stands out on the
     * glass.
     */
    private void renderArrow(Display d, int cx, String icon, boolean enabled) {
        int cy = dockY + barHeight / 2;
        d.setColor(20, 20, 28, enabled ? 110 : 45);
        d.fillCircle(cx, cy, 12);
        IconButton arrow = new IconButton(cx, cy, 14, icon);
        arrow.color = enabled ? new int[]{255, 255, 255} : new int[]{170, 170, 180};
        arrow.render(d);
    }
}
