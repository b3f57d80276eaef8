/*
 * Shows a task-manager view that lists scheduler automations and the app's processes beneath a
 * window header. The constructor builds the layout once: a root column below the top 58 pixels
 * holds one row, and that row puts the scrolling list between two 24-pixel empty labels. Each
 * render draws the header and then calls buildUI, which empties the list and refills it from
 * Scheduler.getAutomations() and app.realProcesses. The rows therefore match the data as it stands
 * when the frame is drawn. Escape asks the owning app to exit.
 */
package com.telrolin.app.taskmgr;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.models.Automation;
import com.telrolin.core.services.Scheduler;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.List;

public class TaskMgrCanvas implements Widget {
    public TaskMgrApp app;
    public VerticalArrangement root;
    public VerticalScrollArrangement listScroll;
    
    public TaskMgrCanvas(TaskMgrApp app, int W, int H) {
        this.app = app;
        // The root spans the full width and the height left below the top 58 pixels, so with H =
        // 600 it is 542 pixels tall.
        root = new VerticalArrangement(0, 58, W, H - 58);
        root.BackgroundColor = Theme.BG_BASE;
        
        // Horizontal padding around the list via empty side labels
        HorizontalArrangement paddingRow = new HorizontalArrangement();
        paddingRow.Width = 0;
        paddingRow.Height = 0;
        Label padL = new Label(0,0,0, "");
        Label padR = new Label(0,0,0, "");
        
        listScroll = new VerticalScrollArrangement();
        listScroll.Width = 0;
        listScroll.Height = 0;
        
        paddingRow.addComponent(padL, 24, 0);
        paddingRow.addComponent(listScroll, 0, 0);
        paddingRow.addComponent(padR, 24, 0);
        root.addComponent(paddingRow, 0, 0);
    }
    
    public void buildUI() {
        // buildUI runs on every render, so clearing first keeps rows from the previous frame from
        // piling up.
        listScroll.clearComponents();
        listScroll.Gap = 12;
        
        List<Automation> autos = Scheduler.getAutomations();
        
        // The heading is added only when at least one automation exists, so an empty scheduler
        // shows no heading without rows.
        if (!autos.isEmpty()) {
            Label section1 = new Label(0,0,0, "Automations");
            section1.fontSize=12;
            section1.fontStyle=1;
            section1.color = Theme.TEXT_MUTED;
            listScroll.addComponent(section1, 0, 20);
        }
        
        // Every automation row shows the same fixed green "Running" text; nothing from the
        // Automation except its name is read here.
        for (Automation a : autos) {
            HorizontalArrangement row = new HorizontalArrangement();
            row.Width = 0;
            row.Height = 60;
            row.BackgroundColor = Theme.BG_SURFACE;
            
            Label spacer = new Label(0,0,0, "");
            row.addComponent(spacer, 16, 0);
            
            Label lbl = new Label(0,0,0, "  " + a.getName());
            lbl.iconName = "settings";
            lbl.color = Theme.TEXT_PRIMARY;
            lbl.fontSize = 14;
            row.addComponent(lbl, 0, 0);
            
            Label status = new Label(0,0,0, "Running");
            status.color = Theme.GREEN;
            status.fontSize = 12;
            row.addComponent(status, 80, 0);
            
            listScroll.addComponent(row, 0, 60);
        }
        
        // The empty label, added with a height of 10, separates the two sections. Like the
        // heading, it is added only when there are processes.
        if (!app.realProcesses.isEmpty()) {
            listScroll.addComponent(new Label(0,0,0,""), 0, 10); // Extra spacing before the section
            Label section2 = new Label(0,0,0, "System Processes");
            section2.fontSize=12;
            section2.fontStyle=1;
            section2.color = Theme.TEXT_MUTED;
            listScroll.addComponent(section2, 0, 20);
        }
        
        for (TaskMgrApp.Proc p : app.realProcesses) {
            HorizontalArrangement row = new HorizontalArrangement();
            row.Width = 0;
            row.Height = 56;
            row.BackgroundColor = Theme.BG_SURFACE;
            
            Label spacer = new Label(0,0,0, "");
            row.addComponent(spacer, 16, 0);
            
            Label lbl = new Label(0,0,0, "  " + p.name);
            lbl.iconName = "pc";
            lbl.color = Theme.TEXT_PRIMARY;
            lbl.fontSize = 14;
            row.addComponent(lbl, 0, 0);
            
            Button btn = new Button(0,0,80, 32, "End Task", Theme.RED, Theme.TEXT_PRIMARY);
            row.addComponent(btn, 100, 32);
            
            listScroll.addComponent(row, 0, 56);
        }
    }
    
    @Override
    public void render(Display d) {
        Theme.drawWindowHeader(d, "Task Manager", false);
        // Rebuilding between drawing the header and drawing root ties the list contents to the
        // frame being drawn.
        buildUI();
        root.render(d);
    }

    @Override
    public void handleInput(Input in) {
        // Escape is checked before the root layout sees the input; after exitApp the layout still
        // receives the same Input object.
        if (in.getNextKey() == 27) app.exitApp();
        root.handleInput(in);
    }
}
