/*
 * Keeps a list of tasks, each with a name, a subject, an hour, a minute, a day, a month and a
 * year. Each task lives in memory and in its own pipe-separated text file under one storage
 * directory. A state enum picks which screen updateAll reacts to and renderAll draws: the list, a
 * small menu, the edit form, or the prompt, progress and result screens of an assistant. One
 * canvas widget sends every frame's drawing and input through those two methods while holding the
 * lock on this instance. Opening a task usually works on a copy, and trySaveCurrentActivity
 * commits it by rewriting every stored file. The assistant path runs on an executor thread and
 * applies tagged reply lines under the same lock, then saves and reloads.
 */
package com.telrolin.app.activities;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.ConfirmDialog;
import com.telrolin.ui.widget.feedback.InputModal;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.navigation.MenuList;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ActivitiesApp implements Application, AiActionReceiver {

    private OperatingSystem os;
    private int screenW, screenH;
    /**
     * Relative storage directory for all data; every file path is built as this value plus "/"
     * plus a file name.
     */
    private static final String DATA_DIR = "SYS.H/AppData/Atividades";

    // Estados da Máquina
    private enum State { LIST, LIST_MENU, EDIT, AI_PROMPT, AI_PROCESSING, AI_RESULT }
    /**
     * Read by both updateAll and renderAll to pick behaviour, and also assigned from the executor
     * thread in startAiProcessing and from processAiCommand.
     */
    private State currentState = State.LIST;

    // Controle da Lista
    private int listPosition = 0;
    /**
     * -1 means the edit form is creating a new task; otherwise it is the list index that a save
     * replaces and that a delete removes, and it decides whether the Apagar button exists.
     */
    private int selectedActivityIndex = -1;

    // IA
    private String aiPrompt = "";
    /**
     * Text shown in the result modal; holds the reply without its tag lines, or one of the fixed
     * messages set on failure.
     */
    private String aiResult = "";
    /**
     * Its confirm and cancel callbacks are attached in init, and renderAll resizes it and reseeds
     * its value on every frame.
     */
    private final InputModal aiInputModal = new InputModal("Comando IA", "Enter=enviar · Esc=cancelar");
    private boolean hoveredAiBtn = false;
    /**
     * While true, updateAll only handles Esc and the confirm dialog, and renderAll draws that
     * dialog over the edit form.
     */
    private boolean showDeleteConfirm = false;

    // Estados em memória das Tarefas
    private static class Activity {
        String nome = "";
        String assunto = "";
        int hora = 0;
        int minuto = 0;
        int dia = 0;
        int mes = 0;
        int ano = 0;
        String fileName = "";
    }

    /**
     * List order is both display order and the numeric ID given to the assistant, so any
     * reordering changes which task an ID refers to.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * The record the edit form shows and changes; usually a copy made on open, so the list stays
     * untouched until a save.
     */
    private Activity currentEditActivity;

    // Campos de edição
    private int editingField = 0; // 0 = nav, 1 = nome, 2 = assunto, etc.
    /**
     * Seven reusable text boxes, one per form row (row r uses index r-1); renderEdit overwrites
     * each box's position, size and value before drawing it.
     */
    private final TextField[] editFields = {
            new TextField(0,0,0,0), new TextField(0,0,0,0),
            new TextField(0,0,0,0), new TextField(0,0,0,0),
            new TextField(0,0,0,0), new TextField(0,0,0,0),
            new TextField(0,0,0,0)
    };
    /**
     * Shown beside the header buttons on the edit screen; set when a save is refused for a blank
     * name and cleared whenever the form opens or a save succeeds.
     */
    private String editError = "";

    // Controle de Mouse
    private int hoveredTaskIndex = -1;
    /**
     * Hover flags are cleared at the start of each non-prompt updateAll and set again by the hit
     * tests, and renderList and renderEdit read them to draw highlights.
     */
    private int hoveredEditField = -1;
    private int selectedMenuItem = 0;
    private boolean hoveredCreateBtn = false;
    /**
     * Press state from the previous frame; a click counts only on the frame where isPressed is
     * true and this is false, so holding the button never repeats an action.
     */
    private boolean mouseWasPressed = false;
    /**
     * Last pointer position, used so the menu follows the mouse only when the pointer has moved.
     */
    private int lastMouseX = -1, lastMouseY = -1;

    /**
     * Vertical pixel offset of the edit form, kept within 0..maxEditScrollY; the maximum is
     * recomputed on every EDIT frame in updateAll.
     */
    private int editScrollY = 0;
    private int maxEditScrollY = 0;
    /**
     * Drag flags are set when a press lands inside the scrollbar track and cleared on release;
     * while either is set, clicks on rows underneath are ignored.
     */
    private boolean isDraggingScrollbar = false;
    private boolean isDraggingListScrollbar = false;

    private Screen screen;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.screenW = os.getDisplay().getWidth();
        this.screenH = os.getDisplay().getHeight();
        loadActivities();
        hoveredTaskIndex = -1;
        hoveredEditField = -1;
        selectedMenuItem = 0;
        hoveredAiBtn = false;
        aiPrompt = "";
        mouseWasPressed = false;
        aiInputModal.onCancel = () -> currentState = State.LIST;
        aiInputModal.onConfirm = () -> {
            aiPrompt = aiInputModal.value;
            if (!aiPrompt.isEmpty()) {
                currentState = State.AI_PROCESSING;
                startAiProcessing(aiPrompt);
            }
        };
        buildScreen();
    }

    @Override
    public Screen getScreen() { return screen; }

    /**
     * Builds one full-screen canvas at 0,0 with the title hidden; all drawing and hit testing use
     * absolute screen coordinates.
     */
    private void buildScreen() {
        screen = new com.telrolin.ui.widget.core.Screen();
        screen.Width = screenW;
        screen.Height = screenH;
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.addComponent(new AppCanvas(), 0, 0);
    }

    /**
     * Both calls lock the outer instance, the same lock the assistant worker holds while it edits
     * the list, so a frame never sees a half-applied reply.
     */
    private class AppCanvas implements com.telrolin.ui.widget.core.Widget {
        @Override public void render(Display d) { synchronized (ActivitiesApp.this) { renderAll(d); } }
        @Override public void handleInput(Input in) { synchronized (ActivitiesApp.this) { updateAll(in); } }
    }

    /**
     * Opens the first task whose name matches ignoring case. Because the form holds the live
     * record, typed changes show in the list at once but reach storage only on Salvar. With no
     * match it falls back to the list screen.
     */
    public void forceOpenActivity(String name) {
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).nome.equalsIgnoreCase(name)) {
                selectedActivityIndex = i;
                currentEditActivity = activities.get(i);  // edita diretamente, sem cópia
                editError = "";
                currentState = State.EDIT;
                return;
            }
        }
        currentState = State.LIST;
    }

    /**
     * Rebuilds the in-memory list from storage. On the first run (no marker file) it writes the
     * marker, seeds three sample tasks, saves them and returns. Otherwise it reads every .txt file
     * in numeric order and turns each line with at least seven fields into a task.
     */
    private void loadActivities() {
        activities.clear();

        os.getStorage().createDirectory(DATA_DIR);
        List<String> files = os.getStorage().listDirectory(DATA_DIR);
        // The marker is not a .txt file, so saveActivities never deletes it; once it exists,
        // emptying the list never brings the samples back.
        boolean hasInitialized = false;
        if (files != null) {
            for (String f : files) {
                if (f.equals(".initialized")) { hasInitialized = true; break; }
            }
        }

        if (!hasInitialized) {
            try {
                // Only the marker's existence matters: the stream is closed at once, and any
                // failure is swallowed so seeding still goes ahead.
                OutputStream osStream = os.getStorage().writeFile(DATA_DIR + "/.initialized", false);
                if (osStream != null) osStream.close();
            } catch (Exception e) { /* ignore */ }

            Activity a1 = new Activity();
            a1.nome = "Lição de Casa"; a1.assunto = "Matemática e Ciências";
            a1.hora = 15; a1.minuto = 30; a1.dia = 12; a1.mes = 10; a1.ano = 2026; a1.fileName = "1.txt";
            activities.add(a1);

            Activity a2 = new Activity();
            a2.nome = "Arrumar o Quarto"; a2.assunto = "Guardar brinquedos e roupas";
            a2.hora = 10; a2.minuto = 0; a2.dia = 13; a2.mes = 10; a2.ano = 2026; a2.fileName = "2.txt";
            activities.add(a2);

            Activity a3 = new Activity();
            a3.nome = "Jogar Videogame"; a3.assunto = "Hora de relaxar e jogar online com os amigos!";
            a3.hora = 18; a3.minuto = 0; a3.dia = 13; a3.mes = 10; a3.ano = 2026; a3.fileName = "3.txt";
            activities.add(a3);
            // Writes the samples to 1.txt, 2.txt and 3.txt; the return skips reading, since memory
            // already matches storage.
            saveActivities();
            return;
        }

        // A missing or empty directory leaves the list empty.
        if (files == null || files.isEmpty()) return;
        // Numeric order by file name, so "2.txt" comes before "10.txt"; when either name is not a
        // number, plain string order decides instead.
        files.sort((x, y) -> {
            try {
                return Integer.compare(Integer.parseInt(x.replace(".txt","")), Integer.parseInt(y.replace(".txt","")));
            } catch (NumberFormatException e) { return x.compareTo(y); }
        });
        for (String fileName : files) {
            // Skips the marker and any other non-.txt entry.
            if (!fileName.endsWith(".txt")) continue;
            String filePath = DATA_DIR + "/" + fileName;
            try (java.io.InputStream is = os.getStorage().readFile(filePath);
                 Scanner scanner = new Scanner(is)) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine().trim();
                    if (line.isEmpty()) continue;
                    // The -1 limit keeps trailing empty strings, so a line whose last fields are
                    // empty still yields seven parts.
                    String[] parts = line.split("\\|", -1);
                    // Lines with fewer than seven fields are skipped silently; fields past the
                    // seventh are ignored.
                    if (parts.length >= 7) {
                        Activity a = new Activity();
                        a.nome = parts[0];
                        a.assunto = parts[1];
                        // A bad number stops parsing at that field, leaving it and the later
                        // numeric fields at 0, but the record is still added.
                        try {
                            a.hora = Integer.parseInt(parts[2]);
                            a.minuto = Integer.parseInt(parts[3]);
                            a.dia = Integer.parseInt(parts[4]);
                            a.mes = Integer.parseInt(parts[5]);
                            a.ano = Integer.parseInt(parts[6]);
                        } catch (NumberFormatException e) {}
                        // Every record read from this file takes the file's name, which
                        // saveActivities later overwrites with that record.
                        a.fileName = fileName;
                        activities.add(a);
                    }
                }
            } catch (Exception e) {
                Log.warn("ActivitiesApp", "Failed to load activities from " + DATA_DIR, e);
            }
        }
    }

    /**
     * Returns one more than the largest numeric .txt name in the directory, for example 1.txt,
     * 3.txt and notes.txt give 4.txt, and an empty directory gives 1.txt. It lists storage each
     * time, so names stay unique only because saveActivities writes each file before asking for
     * the next name.
     */
    private String nextFileName() {
        List<String> existing = os.getStorage().listDirectory(DATA_DIR);
        int max = 0;
        if (existing != null) {
            for (String f : existing) {
                if (f.endsWith(".txt")) {
                    try { int n = Integer.parseInt(f.replace(".txt","")); if (n > max) max = n; } catch (NumberFormatException e) {}
                }
            }
        }
        return (max + 1) + ".txt";
    }

    /**
     * Syncs storage to the list in two passes: it deletes every .txt file that no task references,
     * then writes each task to its own file, naming new tasks on the way. Each write replaces the
     * file's contents with one line.
     */
    private void saveActivities() {
        os.getStorage().createDirectory(DATA_DIR);
        List<String> existing = os.getStorage().listDirectory(DATA_DIR);
        if (existing != null) {
            for (String f : existing) {
                if (!f.endsWith(".txt")) continue;
                boolean found = false;
                for (Activity a : activities) { if (f.equals(a.fileName)) { found = true; break; } }
                // This is how removals reach storage, both from the assistant's deletions and from
                // any record whose file name has changed.
                if (!found) os.getStorage().delete(DATA_DIR + "/" + f);
            }
        }
        for (Activity a : activities) {
            // Naming a task right before its write means two new tasks saved together get
            // consecutive numbers, since the second lookup already sees the first file.
            if (a.fileName == null || a.fileName.isEmpty()) a.fileName = nextFileName();
            String filePath = DATA_DIR + "/" + a.fileName;
            try (java.io.OutputStream osStream = os.getStorage().writeFile(filePath, false);
                 java.io.PrintWriter writer = new java.io.PrintWriter(osStream)) {
                // Same positional layout that loadActivities parses:
                // nome|assunto|hora|minuto|dia|mes|ano, with no trailing newline.
                writer.print(a.nome + "|" + a.assunto + "|" + a.hora + "|" + a.minuto + "|" + a.dia + "|" + a.mes + "|" + a.ano);
            } catch (Exception e) {
                Log.warn("ActivitiesApp", "Failed to save activity: " + a.fileName, e);
            }
        }
    }

    /**
     * Removes one task and its file directly, without rewriting the others; an out-of-range index
     * does nothing.
     */
    private void deleteActivity(int index) {
        if (index < 0 || index >= activities.size()) return;
        Activity removed = activities.remove(index);
        if (removed.fileName != null && !removed.fileName.isEmpty()) {
            os.getStorage().delete(DATA_DIR + "/" + removed.fileName);
        }
    }

    /**
     * Refuses a blank or whitespace-only name: it sets the error, puts row 1 into editing mode,
     * scrolls it into view and returns false. Otherwise it replaces the task at
     * selectedActivityIndex, or appends a new one and highlights it. Then it saves everything and
     * returns true, and the caller goes back to the list.
     */
    private boolean trySaveCurrentActivity() {
        if (currentEditActivity.nome == null || currentEditActivity.nome.trim().isEmpty()) {
            editError = "Dê um nome para a tarefa antes de salvar!";
            editingField = 1;
            ensureFieldVisible(1);
            return false;
        }
        editError = "";
        if (selectedActivityIndex >= 0) {
            activities.set(selectedActivityIndex, currentEditActivity);
        } else {
            activities.add(currentEditActivity);
            listPosition = activities.size() - 1;
        }
        saveActivities();
        return true;
    }

    /**
     * Builds a fresh dialog each time it is needed. Because drawing and click testing use the same
     * screen size and text, the button rectangles that are tested match the ones drawn. A null
     * record or empty name falls back to a generic phrase.
     */
    private ConfirmDialog buildDeleteConfirmDialog() {
        String name = (currentEditActivity != null && !currentEditActivity.nome.isEmpty())
            ? currentEditActivity.nome : "esta tarefa";
        ConfirmDialog dialog = new ConfirmDialog(screenW, screenH,
            "Apagar tarefa?",
            "Tem certeza que quer apagar \"" + name + "\"? Isso não pode ser desfeito.",
            "Apagar", "Cancelar");
        return dialog;
    }

    /**
     * Runs once per frame. In the prompt state all input goes to the modal. Otherwise it reads one
     * key and one character, handles Esc first and then the open delete dialog, then the current
     * state, and records the mouse state last for the next frame's click detection.
     */
    private void updateAll(Input input) {

        if (currentState == State.AI_PROMPT) {
            aiInputModal.handleInput(input);
            // Mirrors the modal's text so renderAll can reseed the modal with it on the next draw.
            aiPrompt = aiInputModal.value;
            mouseWasPressed = input.isMousePressed();
            return;
        }
        int key = input.getNextKey();
        char c = input.getNextChar();
        int mx = input.getMouseX(), my = input.getMouseY();
        boolean isPressed = input.isMousePressed();

        hoveredTaskIndex = -1; hoveredEditField = -1; hoveredCreateBtn = false; hoveredAiBtn = false;

        // Esc closes the delete dialog first, toggles between list and menu, and on the edit form
        // leaves field editing before leaving the form, which drops unsaved changes to a copy. In
        // the processing state it matches no branch.
        if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
            if (showDeleteConfirm) showDeleteConfirm = false;
            else if (currentState == State.LIST) { currentState = State.LIST_MENU; selectedMenuItem = 0; }
            else if (currentState == State.LIST_MENU) currentState = State.LIST;
            else if (currentState == State.AI_PROMPT || currentState == State.AI_RESULT) currentState = State.LIST;
            else if (currentState == State.EDIT) {
                if (editingField != 0) editingField = 0;
                else currentState = State.LIST;
            }
            // Even on this early return the mouse state is recorded, so the current press cannot
            // count as a new click next frame.
            mouseWasPressed = isPressed; lastMouseX = mx; lastMouseY = my; return;
        }

        // Delete confirmation dialog
        if (showDeleteConfirm) {
            if (isPressed && !mouseWasPressed) {
                ConfirmDialog dlg = buildDeleteConfirmDialog();
                if (dlg.confirmButton.contains(mx, my)) {
                    deleteActivity(selectedActivityIndex);
                    // Keeps the highlight in range; for example, with three tasks and the
                    // highlight on 2, deleting one leaves size 2 and moves the highlight to 1.
                    if (listPosition >= activities.size()) listPosition = Math.max(0, activities.size()-1);
                    showDeleteConfirm = false;
                    currentState = State.LIST;
                } else if (dlg.cancelButton.contains(mx, my)) {
                    showDeleteConfirm = false;
                }
            } else if (key == java.awt.event.KeyEvent.VK_ENTER) {
                deleteActivity(selectedActivityIndex);
                if (listPosition >= activities.size()) listPosition = Math.max(0, activities.size()-1);
                showDeleteConfirm = false;
                currentState = State.LIST;
            }
            mouseWasPressed = isPressed; lastMouseX = mx; lastMouseY = my; return;
        }

        switch (currentState) {
            // The two round buttons are 60x60, placed 16 px from the bottom-right corner with the
            // assistant button 16 px to the left. On an 800x480 screen the centres fall at
            // (754,434) and (678,434). Hit tests use a 33 px radius around each centre, and
            // renderList uses the same geometry.
            case LIST:
                // FABs: right=CREATE, left=AI
                int fabW = 60, fabH = 60;
                int fabX = screenW - fabW - 16;
                int fabY = screenH - fabH - 16;
                int fabCx = fabX + fabW/2, fabCy = fabY + fabH/2;
                int fabAiW = 60, fabAiH = 60;
                int fabAiX = fabX - fabAiW - 16;
                int fabAiY = fabY;
                int fabAiCx = fabAiX + fabAiW/2, fabAiCy = fabAiY + fabAiH/2;
                if (Math.hypot(mx - fabAiCx, my - fabAiCy) <= 33) {
                    hoveredAiBtn = true;
                    // Clears the prompt; renderAll copies aiPrompt into the modal, so the modal
                    // opens empty.
                    if (isPressed && !mouseWasPressed) { aiPrompt = ""; currentState = State.AI_PROMPT; }
                }
                if (Math.hypot(mx - fabCx, my - fabCy) <= 33) {
                    hoveredCreateBtn = true;
                    if (isPressed && !mouseWasPressed) {
                        selectedActivityIndex = -1;
                        currentEditActivity = new Activity();
                        editError = "";
                        currentState = State.EDIT;
                    }
                }

                // Interações com a Lista e Teclado
                int maxItemsOnScreen = 3;
                // Card clicks are skipped while the pointer is over a round button, so one click
                // cannot both press the button and open a card beneath it.
                if (!activities.isEmpty() && !hoveredCreateBtn && !hoveredAiBtn) {
                    int startY = 60;
                    // Shows up to three cards, starting one before the highlight and clamped so
                    // the last window is full. With five tasks: highlight 0 starts at 0, highlight
                    // 2 starts at 1, and highlight 4 gives min(3, 2) = 2, showing tasks 2 to 4.
                    // renderList repeats this calculation.
                    int startIndex = Math.max(0, listPosition - maxItemsOnScreen / 2);
                    startIndex = Math.min(startIndex, Math.max(0, activities.size() - maxItemsOnScreen));

                    // Interação da Scrollbar da Lista (Click & Drag)
                    int listSbW = 12;
                    int listSbX = screenW - listSbW - 5;
                    int listSbY = 60;
                    int listSbH = screenH - 70;

                    // The list scrollbar exists only with more than three tasks, matching what
                    // renderList draws.
                    if (activities.size() > maxItemsOnScreen) {
                        if (isPressed && mx >= listSbX && mx <= listSbX + listSbW &&
                            my >= listSbY && my <= listSbY + listSbH) {
                            isDraggingListScrollbar = true;
                        }
                        if (!isPressed) isDraggingListScrollbar = false;

                        if (isDraggingListScrollbar) {
                            // Maps the pointer's height along the track straight to an index, from
                            // 0 at the top to size-1 at the bottom. For example, with a 410 px
                            // track and six tasks, a pointer 205 px down gives 0.5 * 5 = 2.5,
                            // which becomes 2.
                            float scrollRatio = (float)(my - listSbY) / listSbH;
                            if (scrollRatio < 0) scrollRatio = 0;
                            if (scrollRatio > 1) scrollRatio = 1;
                            listPosition = (int)(scrollRatio * (activities.size() - 1));
                        }
                    }

                    // Interação da Rolagem da Lista (Mouse Wheel)
                    int scrollList = input.getMouseScroll();
                    // Moves the highlight by the raw wheel amount and clamps it to the list.
                    if (scrollList != 0) {
                        listPosition += scrollList;
                        if (listPosition < 0) listPosition = 0;
                        if (listPosition >= activities.size()) listPosition = activities.size() - 1;
                    }

                    // Interação do Click nos Itens (Apenas se não estiver arrastando o scrollbar)
                    if (!isDraggingListScrollbar) {
                        for (int i = 0; i < maxItemsOnScreen && (startIndex + i) < activities.size(); i++) {
                            int idx = startIndex + i;
                            // Cards sit 70 px apart and are 65 px tall, so the 5 px gaps between
                            // them take no clicks.
                            int y1 = startY + i * 70;
                            int y2 = y1 + 65;

                            if (mx >= 16 && mx <= screenW - 16 && my >= y1 && my <= y2) {
                                hoveredTaskIndex = idx;
                                // Copies the stored fields into a fresh record, so Voltar or Esc
                                // leaves the list as it was; only trySaveCurrentActivity puts the
                                // copy back.
                                if (isPressed && !mouseWasPressed) {
                                    listPosition = idx;
                                    selectedActivityIndex = listPosition;
                                    currentEditActivity = new Activity();
                                    editError = "";
                                    Activity src = activities.get(selectedActivityIndex);
                                    currentEditActivity.nome = src.nome;
                                    currentEditActivity.assunto = src.assunto;
                                    currentEditActivity.hora = src.hora;
                                    currentEditActivity.minuto = src.minuto;
                                    currentEditActivity.dia = src.dia;
                                    currentEditActivity.mes = src.mes;
                                    currentEditActivity.ano = src.ano;
                                    currentState = State.EDIT;
                                }
                            }
                        }
                    }
                }

                // The arrow keys work on an empty list too; the max(0, …) bound keeps the
                // highlight at 0. Enter opens the highlighted task only when one exists.
                if (key == java.awt.event.KeyEvent.VK_UP) listPosition = Math.max(0, listPosition - 1);
                else if (key == java.awt.event.KeyEvent.VK_DOWN) listPosition = Math.min(Math.max(0, activities.size() - 1), listPosition + 1);
                else if (key == java.awt.event.KeyEvent.VK_ENTER && !activities.isEmpty()) {
                    selectedActivityIndex = listPosition;
                    currentEditActivity = new Activity();
                    Activity src = activities.get(selectedActivityIndex);
                    currentEditActivity.nome = src.nome;
                    currentEditActivity.assunto = src.assunto;
                    currentEditActivity.hora = src.hora;
                    currentEditActivity.minuto = src.minuto;
                    currentEditActivity.dia = src.dia;
                    currentEditActivity.mes = src.mes;
                    currentEditActivity.ano = src.ano;
                    currentState = State.EDIT;
                }
                break;

            // Rebuilds the menu with the same geometry renderMenuOverlay draws (a 340x168 card,
            // where 168 = 50 + 3 * 36 + 10) only for hit testing, so both places must change
            // together.
            case LIST_MENU:
                int lmCardW = 340, lmCardH = 168;
                int lmDrawX = (screenW - lmCardW) / 2, lmDrawY = (screenH - lmCardH) / 2;
                MenuList lmMenu = new MenuList(lmDrawX + 8, lmDrawY + 50, lmCardW - 16);
                lmMenu.itemHeight = 36;
                lmMenu.addItem("Sair").addItem("Novo").addItem("Voltar");
                // Up and Down wrap around the three items.
                if (key == java.awt.event.KeyEvent.VK_UP) {
                    selectedMenuItem--;
                    if (selectedMenuItem < 0) selectedMenuItem = 2;
                } else if (key == java.awt.event.KeyEvent.VK_DOWN) {
                    selectedMenuItem++;
                    if (selectedMenuItem > 2) selectedMenuItem = 0;
                }
                int lmHit = lmMenu.indexAt(mx, my);
                boolean mouseHoverList = lmHit >= 0;
                // The pointer takes the selection only on frames where it moved, so a pointer
                // resting on another row does not undo a keyboard choice.
                if (mouseHoverList && (mx != lastMouseX || my != lastMouseY)) selectedMenuItem = lmHit;
                // An item runs on a fresh click over a row or on Enter; the digit shortcuts 1 to 3
                // are checked only when neither happened.
                if (selectedMenuItem != -1 && ((isPressed && !mouseWasPressed && mouseHoverList) || key == java.awt.event.KeyEvent.VK_ENTER)) {
                    if (selectedMenuItem == 0) {
                        os.exitCurrentApplication();
                    } else if (selectedMenuItem == 1) {
                        selectedActivityIndex = -1;
                        currentEditActivity = new Activity();
                        editError = "";
                        currentState = State.EDIT;
                    } else if (selectedMenuItem == 2) {
                        currentState = State.LIST;
                    }
                } else if (c == '1') {
                    os.exitCurrentApplication();
                } else if (c == '2') {
                    selectedActivityIndex = -1;
                    currentEditActivity = new Activity();
                    editError = "";
                    currentState = State.EDIT;
                } else if (c == '3') {
                    currentState = State.LIST;
                }
                break;

            case EDIT:
                // Interações da tela de edição (Rolagem, Scrollbar Dragging e Clicagem nos campos)

                // Calculando os limites de scroll
                int contentH = 314;
                // Scrolling is needed only when the view is shorter than the form. With screenH
                // 480, viewH is 380 and 314 - 380 + 20 is negative, so the maximum is 0. With
                // screenH 360 it becomes 74.
                int viewH = screenH - 100;
                maxEditScrollY = Math.max(0, contentH - viewH + 20);

                // Interação da Scrollbar (Click & Drag)
                int sbW = 12;
                int sbX = screenW - sbW - 5;
                int sbY = 100;
                int sbH = screenH - 110;

                if (maxEditScrollY > 0) {
                    if (isPressed && mx >= sbX && mx <= sbX + sbW && my >= sbY && my <= sbY + sbH) {
                        isDraggingScrollbar = true;
                    }
                    if (!isPressed) {
                        isDraggingScrollbar = false;
                    }

                    if (isDraggingScrollbar) {
                        // Thumb size uses the same formula as renderEdit. The drag keeps the thumb
                        // centred on the pointer: at thumbH/2 below the track top the offset is 0,
                        // and at thumbH/2 above the bottom it reaches maxEditScrollY.
                        float ratio = (float)sbH / (contentH + viewH);
                        int thumbH = Math.max(20, (int)(sbH * ratio));
                        int usableH = sbH - thumbH;

                        float scrollRatio = (float)(my - sbY - thumbH / 2) / usableH;
                        if (scrollRatio < 0) scrollRatio = 0;
                        if (scrollRatio > 1) scrollRatio = 1;

                        editScrollY = (int)(scrollRatio * maxEditScrollY);
                    }
                }

                // Interação da Rolagem (Mouse Wheel)
                int scroll = input.getMouseScroll();
                if (scroll != 0) {
                    // Each wheel step scrolls 30 px, clamped to 0..maxEditScrollY.
                    editScrollY += scroll * 30;
                    if (editScrollY < 0) editScrollY = 0;
                    if (editScrollY > maxEditScrollY) editScrollY = maxEditScrollY;
                }

                // Row bands start at 105 + (row-1) * 42 and are 32 px tall, the same boxes
                // renderEdit draws, shifted by the scroll offset. A fresh click puts that row into
                // editing mode and scrolls it fully into view.
                if (mx >= 32 && mx <= screenW - 32 && !isDraggingScrollbar) {
                    for (int row = 1; row <= 7; row++) {
                        int y = 105 + (row - 1) * 42 - editScrollY;
                        int y1 = y, y2 = y + 32;
                        if (my >= y1 && my <= y2) {
                            hoveredEditField = row;
                            if (isPressed && !mouseWasPressed) {
                                editingField = row;
                                ensureFieldVisible(row);
                            }
                        }
                    }
                }

                // Interações Botões Salvar / Voltar / Apagar (Clique direto)
                if (!isDraggingScrollbar && isPressed && !mouseWasPressed) {
                    display_header: {
                        os.getDisplay().setFont("SansSerif", java.awt.Font.BOLD, 14);
                        String titleText = selectedActivityIndex >= 0 ? "Editar Tarefa" : "Nova Tarefa";
                        os.getDisplay().getTextWidth(titleText);

                        int btnY = 61; int btnW = 80; int btnH = 28; int startX = 16;
                        if (mx >= startX && mx <= startX + btnW && my >= btnY && my <= btnY + btnH) {
                            // A failed save keeps the form open with its error shown.
                            if (trySaveCurrentActivity()) currentState = State.LIST;
                        }
                        startX += btnW + 10;
                        if (mx >= startX && mx <= startX + btnW && my >= btnY && my <= btnY + btnH) {
                            currentState = State.LIST;
                        }
                        startX += btnW + 10;
                        if (selectedActivityIndex >= 0 && mx >= startX && mx <= startX + btnW && my >= btnY && my <= btnY + btnH) {
                            showDeleteConfirm = true;
                        }
                    }
                }

                // In editing mode, Enter returns to navigation, Backspace removes one character or
                // digit, Up, Down and Tab move between rows and wrap 1 to 7, and any other
                // printable character is typed into the row.
                if (editingField != 0) {
                    if (key == java.awt.event.KeyEvent.VK_ENTER) {
                        editingField = 0;
                    } else if (key == java.awt.event.KeyEvent.VK_BACK_SPACE) {
                        deleteLastCharOfField(editingField);
                    } else if (key == java.awt.event.KeyEvent.VK_UP) {
                        editingField = editingField <= 1 ? 7 : editingField - 1;
                        ensureFieldVisible(editingField);
                    } else if (key == java.awt.event.KeyEvent.VK_DOWN || key == java.awt.event.KeyEvent.VK_TAB) {
                        editingField = editingField >= 7 ? 1 : editingField + 1;
                        ensureFieldVisible(editingField);
                    } else {
                        // Values below 32 (the NUL character among them), the DEL character and
                        // other control characters are ignored, so frames with no typed character
                        // change nothing.
                        if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                            appendCharToField(editingField, c);
                        }
                    }
                } else {
                    // In navigation mode the digits 1 to 7 jump straight to a row, Up picks the
                    // last row and Down or Tab the first.
                    if (c >= '1' && c <= '7') {
                        editingField = c - '0';
                        ensureFieldVisible(editingField);
                    } else if (key == java.awt.event.KeyEvent.VK_UP) {
                        editingField = 7; ensureFieldVisible(editingField);
                    } else if (key == java.awt.event.KeyEvent.VK_DOWN || key == java.awt.event.KeyEvent.VK_TAB) {
                        editingField = 1; ensureFieldVisible(editingField);
                    }
                }
                break;

            case AI_RESULT:
                if (key == java.awt.event.KeyEvent.VK_ENTER) currentState = State.LIST;
                break;

            // The worker thread, not input, moves on from processing; the prompt state never gets
            // here because of the early return.
            case AI_PROCESSING:
            case AI_PROMPT:
                break;
        }

        // Saved for the next frame's click detection and pointer-movement check.
        mouseWasPressed = isPressed;
        lastMouseX = mx; lastMouseY = my;
    }

    /**
     * Submits one job to the shared executor. The job builds an anonymous chat service whose
     * system prompt lists the three action tags, every task tagged with its list index, and the
     * local time formatted as dd/MM/yyyy HH:mm. Under the instance lock it applies each tagged
     * line of the reply and keeps the other lines as the text to show, then switches to the result
     * state.
     */
    private void startAiProcessing(String userPrompt) {
        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                ai.setAnonymous(true);

                java.time.LocalDateTime now = java.time.LocalDateTime.now();
                java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
                String currentDateTime = now.format(formatter);

                StringBuilder acts = new StringBuilder("Atividades atuais:\n");
                // Each ID is the task's index when the prompt is built, and the tags in the reply
                // refer back to those indices.
                for (int i=0; i<activities.size(); i++) {
                    Activity a = activities.get(i);
                    acts.append("ID ").append(i).append(": ").append(a.nome).append("|").append(a.assunto).append("|").append(a.hora).append("|").append(a.minuto).append("|").append(a.dia).append("|").append(a.mes).append("|").append(a.ano).append("\n");
                }

                String sysPrompt = "Você gerencia as atividades do usuário. Use as seguintes tags na sua resposta para executar ações:\n" +
                    "[CRIAR] nome|assunto|hora|minuto|dia|mes|ano\n" +
                    "[ALTERAR] ID|nome|assunto|hora|minuto|dia|mes|ano\n" +
                    "[EXCLUIR] ID\n" +
                    "Responda em português detalhadamente. Se a lista de atividades estiver vazia, avise o usuário.\n" +
                    acts.toString() + "\n" +
                    "A data e hora atual do sistema é: " + currentDateTime + ".";

                ai.setSystemPrompt(sysPrompt);

                com.telrolin.core.ai.AiResponse resp = ai.process(userPrompt);
                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText;
                    synchronized (ActivitiesApp.this) {
                    boolean modified = false;
                    String[] lines = text.split("\n");
                    StringBuilder cleanText = new StringBuilder();
                    for (String line : lines) {
                        String trim = line.trim();
                        if (trim.startsWith("[CRIAR]")) {
                            // 7 is the length of "[CRIAR]", so the substring starts right after
                            // the tag; the same reasoning gives 9 for the two longer tags.
                            String[] p = trim.substring(7).trim().split("\\|", -1);
                            if (p.length >= 7) {
                                Activity a = new Activity();
                                a.nome = p[0]; a.assunto = p[1];
                                // A bad number leaves it and the later numeric fields at 0. The
                                // new record has no file name, so saveActivities gives it the next
                                // free number.
                                try { a.hora = Integer.parseInt(p[2]); a.minuto = Integer.parseInt(p[3]); a.dia = Integer.parseInt(p[4]); a.mes = Integer.parseInt(p[5]); a.ano = Integer.parseInt(p[6]); } catch(Exception e){}
                                activities.add(a);
                                modified = true;
                            }
                        } else if (trim.startsWith("[ALTERAR]")) {
                            String[] p = trim.substring(9).trim().split("\\|", -1);
                            // All eight fields must be present. Name and subject are set first, so
                            // if a later number fails, the fields already set keep their new
                            // values and the rest keep their old ones.
                            if (p.length >= 8) {
                                try {
                                    int id = Integer.parseInt(p[0].trim());
                                    if (id >= 0 && id < activities.size()) {
                                        Activity a = activities.get(id);
                                        // An ID cleared by an earlier delete line in the same
                                        // reply is null here and gets skipped.
                                        if (a != null) {
                                            a.nome = p[1]; a.assunto = p[2];
                                            a.hora = Integer.parseInt(p[3]); a.minuto = Integer.parseInt(p[4]); a.dia = Integer.parseInt(p[5]); a.mes = Integer.parseInt(p[6]); a.ano = Integer.parseInt(p[7]);
                                            modified = true;
                                        }
                                    }
                                } catch(Exception e){}
                            }
                        } else if (trim.startsWith("[EXCLUIR]")) {
                            try {
                                int id = Integer.parseInt(trim.substring(9).trim());
                                // Deletion only nulls the slot, keeping every later index valid
                                // while the rest of the reply is applied; the nulls are removed
                                // after the loop.
                                if (id >= 0 && id < activities.size()) { activities.set(id, null); modified = true; }
                            } catch(Exception e){}
                        } else {
                            cleanText.append(line).append("\n");
                        }
                    }
                    // Drops the deleted slots, saves (which also removes their files), then
                    // reloads so memory matches storage order by file number, and finally clamps
                    // the highlight.
                    if (modified) {
                        activities.removeIf(a -> a == null);
                        saveActivities();
                        loadActivities();
                        if (listPosition >= activities.size()) listPosition = Math.max(0, activities.size()-1);
                    }
                    aiResult = cleanText.toString().trim();
                    // A reply made only of tag lines leaves no text, so a fixed success message is
                    // shown instead.
                    if (aiResult.isEmpty()) aiResult = "Ação executada com sucesso.";
                    }
                } else {
                    aiResult = "Erro na resposta da IA.";
                }
                currentState = State.AI_RESULT;
            } catch (Exception e) {
                Log.warn("ActivitiesApp", "AI processing failed", e);
                aiResult = "Ops! Não consegui falar com a IA agora. Tente de novo.";
                currentState = State.AI_RESULT;
            }
        });
    }

    /**
     * Scrolls so a form row is fully visible. A row above the header line (y 100) is brought to
     * 110; a row below the bottom is brought to end 20 px above it. For example, row 7 on a 360 px
     * screen spans 357 to 389; with scroll 0, 389 > 350, so the scroll becomes 389 - 360 + 20 =
     * 49. The result is clamped against the maxEditScrollY from the last EDIT frame.
     */
    private void ensureFieldVisible(int row) {
        int y1 = 105 + (row - 1) * 42;
        int y2 = y1 + 32;

        // Se estiver acima da visão, rola para cima
        if (y1 - editScrollY < 100) {
            editScrollY = y1 - 100 - 10;
        }
        // Se passar do limite inferior, rola para baixo
        else if (y2 - editScrollY > screenH - 10) {
            editScrollY = y2 - screenH + 20;
        }

        // Limites de segurança
        if (editScrollY < 0) editScrollY = 0;
        if (editScrollY > maxEditScrollY) editScrollY = maxEditScrollY;
    }

    /**
     * Text rows lose their last character, and empty text is left alone. Numeric rows drop their
     * last decimal digit through integer division, so 2026 becomes 202 and 7 becomes 0.
     */
    private void deleteLastCharOfField(int field) {
        switch (field) {
            case 1: if (currentEditActivity.nome.length() > 0) currentEditActivity.nome = currentEditActivity.nome.substring(0, currentEditActivity.nome.length()-1); break;
            case 2: if (currentEditActivity.assunto.length() > 0) currentEditActivity.assunto = currentEditActivity.assunto.substring(0, currentEditActivity.assunto.length()-1); break;
            case 3: currentEditActivity.hora /= 10; break;
            case 4: currentEditActivity.minuto /= 10; break;
            case 5: currentEditActivity.dia /= 10; break;
            case 6: currentEditActivity.mes /= 10; break;
            case 7: currentEditActivity.ano /= 10; break;
        }
    }

    /**
     * Text rows take any character. Numeric rows take digits only, shifting each one in and
     * capping the value: hora 2 then '5' gives 25, capped to 23. Once a row reaches its cap,
     * further digits keep it there, so minuto 59 then '3' stays 59.
     */
    private void appendCharToField(int field, char c) {
        switch (field) {
            case 1: currentEditActivity.nome += c; break;
            case 2: currentEditActivity.assunto += c; break;
            case 3: if (Character.isDigit(c)) { int v = currentEditActivity.hora * 10 + (c - '0'); currentEditActivity.hora = Math.min(v, 23); } break;
            case 4: if (Character.isDigit(c)) { int v = currentEditActivity.minuto * 10 + (c - '0'); currentEditActivity.minuto = Math.min(v, 59); } break;
            case 5: if (Character.isDigit(c)) { int v = currentEditActivity.dia * 10 + (c - '0'); currentEditActivity.dia = Math.min(v, 31); } break;
            case 6: if (Character.isDigit(c)) { int v = currentEditActivity.mes * 10 + (c - '0'); currentEditActivity.mes = Math.min(v, 12); } break;
            case 7: if (Character.isDigit(c)) { int v = currentEditActivity.ano * 10 + (c - '0'); currentEditActivity.ano = Math.min(v, 9999); } break;
        }
    }

    /**
     * Draws the header with a title chosen by state, then the body. The menu, the delete dialog,
     * the prompt modal, the result modal and the processing overlay are all drawn on top of the
     * list or the form.
     */
    private void renderAll(Display display) {

        String title;
        if (currentState == State.LIST || currentState == State.LIST_MENU) {
            title = "Minhas Tarefas";
        } else if (currentState == State.EDIT) {
            title = selectedActivityIndex >= 0 ? "Editar Tarefa" : "Nova Tarefa";
        } else {
            title = "Minhas Tarefas";
        }

        Theme.drawWindowHeader(display, title, false);

        switch (currentState) {
            case LIST, LIST_MENU:
                renderList(display);
                if (currentState == State.LIST_MENU) renderMenuOverlay(display, "Menu", new String[]{"Sair", "Novo", "Voltar"});
                break;
            case EDIT:
                renderEdit(display);
                if (showDeleteConfirm) buildDeleteConfirmDialog().render(display);
                break;
            case AI_PROMPT:
                renderList(display);
                // The modal is stretched to the whole display each frame, and its value is
                // reseeded from aiPrompt, which updateAll copies back after the modal handles
                // input.
                aiInputModal.Left = 0; aiInputModal.Top = 0;
                aiInputModal.Width = display.getWidth(); aiInputModal.Height = display.getHeight();
                aiInputModal.value = aiPrompt;
                aiInputModal.render(display);
                break;
            case AI_RESULT:
                renderList(display);
                com.telrolin.ui.widget.feedback.Modal resultModal = new com.telrolin.ui.widget.feedback.Modal(display.getWidth(), display.getHeight(), 400, 200, "Resposta da IA");
                resultModal.render(display);
                resultModal.renderBody(display, aiResult, 40);
                resultModal.renderHint(display, "ENTER para sair");
                break;
            case AI_PROCESSING:
                renderList(display);
                new com.telrolin.ui.widget.feedback.PreloaderOverlay("Processando", "A IA está pensando...").render(display);
                break;
        }
    }

    /**
     * Card height is 50 + items * 36 + 10, which is 168 for three items and matches the fixed card
     * updateAll tests clicks against; the highlighted row comes from selectedMenuItem.
     */
    private void renderMenuOverlay(Display display, String title, String[] items) {
        int rowH = 36;
        int cardW = 340;
        int cardH = 50 + items.length * rowH + 10;
        Modal card = new Modal(display.getWidth(), display.getHeight(), cardW, cardH, title);
        card.render(display);
        MenuList menu = new MenuList(card.x + 8, card.y + 50, cardW - 16);
        menu.itemHeight = rowH;
        for (String item : items) menu.addItem(item);
        menu.render(display, selectedMenuItem);
    }

    /**
     * Shows an empty-state label or the three-card window with its scrollbar; the two round
     * buttons are drawn in every case.
     */
    private void renderList(Display display) {
        if (activities.isEmpty()) {
            // Mensagem Empty State
            Label emptyLbl = new Label(20, 68, display.getWidth() - 40, "Tudo limpo! Nenhuma tarefa pra hoje. Vai jogar!");
            emptyLbl.fontSize = 18;
            emptyLbl.color = Theme.TEXT_MUTED;
            emptyLbl.Height = 24;
            emptyLbl.render(display);
        } else {
            int startY = 60;
            int maxItemsOnScreen = 3;
            // Same window calculation as the LIST case in updateAll, so the drawn cards match the
            // clickable ones.
            int startIndex = Math.max(0, listPosition - maxItemsOnScreen / 2);
            startIndex = Math.min(startIndex, Math.max(0, activities.size() - maxItemsOnScreen));

            for (int i = 0; i < maxItemsOnScreen && (startIndex + i) < activities.size(); i++) {
                int idx = startIndex + i;
                Activity a = activities.get(idx);
                int yBase = startY + i * 70;

                //Background do Card (Painel Estilizado)
                Panel rowPanel = new Panel(16, yBase, display.getWidth() - 32, 65);
                rowPanel.radius = 12;

                // The highlighted card gets a solid accent fill without a border; other cards show
                // the hover look when the pointer is over them.
                if (idx == listPosition) {
                    rowPanel.color = Theme.ACCENT;
                    rowPanel.alpha = 255;
                    rowPanel.bordered = false;
                    rowPanel.render(display, false);
                } else {
                    rowPanel.render(display, idx == hoveredTaskIndex);
                }

                // Detalhes formatados
                String time = String.format("%02d:%02d", a.hora, a.minuto);
                String date = String.format("%02d/%02d/%04d", a.dia, a.mes, a.ano);

                // Título da Tarefa (Nome + Assunto)
                Label nomeLbl = new Label(32, yBase + 12, display.getWidth() - 64, a.nome + " - " + a.assunto);
                nomeLbl.fontStyle = java.awt.Font.BOLD;
                nomeLbl.fontSize = 16;
                nomeLbl.color = (idx == listPosition) ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
                nomeLbl.Height = 20;
                nomeLbl.render(display);

                // Subtítulo (Horário e Data)
                int[] subtitleColor = (idx == listPosition) ? new int[]{240, 240, 240} : Theme.TEXT_MUTED;
                Label subtitleLbl = new Label(32, yBase + 34, display.getWidth() - 64, "Horário: " + time + " • Data: " + date);
                subtitleLbl.fontSize = 14;
                subtitleLbl.color = subtitleColor;
                subtitleLbl.Height = 16;
                subtitleLbl.render(display);
            }

            // Renderização do Scrollbar na Lateral para a lista
            if (activities.size() > maxItemsOnScreen) {
                int sbW = 12;
                int sbX = display.getWidth() - sbW - 5;
                int sbY = 60;
                int sbH = display.getHeight() - 70;

                display.setColor(0, 0, 0, 50);
                display.fillRoundRect(sbX, sbY, sbW, sbH, 6);

                // Thumb height is 3/size of the track, at least 20 px, and its position follows
                // listPosition over size-1. For example, a 410 px track with six tasks gives a 205
                // px thumb, and the last task puts it at 60 + 205.
                float ratio = (float)maxItemsOnScreen / activities.size();
                int thumbH = Math.max(20, (int)(sbH * ratio));
                float scrollRatio = (float)listPosition / Math.max(1, activities.size() - 1);
                int thumbY = sbY + (int)(scrollRatio * (sbH - thumbH));

                if (isDraggingListScrollbar) {
                    display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 255);
                } else {
                    display.setColor(150, 150, 150, 150);
                }
                display.fillRoundRect(sbX, thumbY, sbW, thumbH, 6);
            }
        }

        // Botões de Ação Flutuantes (FAB)
        int fabW = 60, fabH = 60;
        int fabX = display.getWidth() - fabW - 16;
        int fabY = display.getHeight() - fabH - 16;
        int fabCx = fabX + fabW/2;
        int fabCy = fabY + fabH/2;

        // Sombra do FAB
        if (!hoveredCreateBtn) {
            display.setColor(0, 0, 0, 50);
            display.fillCircle(fabCx + 2, fabCy + 4, 25);
        }

        display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 255);
        display.fillCircle(fabCx, fabCy, hoveredCreateBtn ? 28 : 25);
        display.drawVectorIcon("add", fabCx - 16, fabCy - 16, 32, 255, 255, 255);

        // FAB da IA (à esquerda do FAB principal)
        int fabAiW = 60, fabAiH = 60;
        int fabAiX = fabX - fabAiW - 16;
        int fabAiY = fabY;
        int fabAiCx = fabAiX + fabAiW/2;
        int fabAiCy = fabAiY + fabAiH/2;
        if (!hoveredAiBtn) { display.setColor(0,0,0,50); display.fillCircle(fabAiCx+2, fabAiCy+4, 25); }
        display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 255);
        display.fillCircle(fabAiCx, fabAiCy, hoveredAiBtn ? 28 : 25);
        display.drawVectorIcon("agent", fabAiCx-16, fabAiCy-16, 32, 255,255,255);
    }

    /**
     * Draws the header bar from y 50 to 100, with the buttons at the coordinates updateAll tests
     * (Apagar only for an existing task). Then it draws the seven rows clipped below the bar, and
     * the scrollbar when the form can scroll.
     */
    private void renderEdit(Display display) {
        // Barra de fundo dos botões de cabeçalho
        display.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2], 255);
        display.fillRect(0, 50, display.getWidth(), 50);

        // Botões de Cabeçalho
        display_header: {
            display.setFont("SansSerif", java.awt.Font.BOLD, 14);
            String titleText = selectedActivityIndex >= 0 ? "Editar Tarefa" : "Nova Tarefa";
            display.getTextWidth(titleText);

            int btnY = 61; int btnW = 80; int btnH = 28; int startX = 16;

            Button btnSalvar = new Button(startX, btnY, btnW, btnH, "Salvar", Theme.ACCENT, new int[]{255,255,255});
            btnSalvar.render(display);
            startX += btnW + 10;

            Button btnVoltar = new Button(startX, btnY, btnW, btnH, "Voltar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
            btnVoltar.render(display);
            startX += btnW + 10;

            if (selectedActivityIndex >= 0) {
                Button btnApagar = new Button(startX, btnY, btnW, btnH, "Apagar", new int[]{220, 53, 69}, new int[]{255, 255, 255});
                btnApagar.render(display);
                startX += btnW + 10;
            }
            if (!editError.isEmpty()) {
                // The error label starts 10 px after the last button: at 296 when Apagar is shown,
                // otherwise at 206.
                Label errLbl = new Label(startX + 10, 65, display.getWidth() - startX - 26, editError);
                errLbl.fontSize = 14;
                errLbl.color = new int[]{220, 53, 69};
                errLbl.Height = 20;
                errLbl.render(display);
            }
        }

        // The clip keeps scrolled rows from being drawn over the header buttons and is cleared
        // once the rows are done.
        display.setClip(0, 100, display.getWidth(), display.getHeight() - 100);
        // Each box top is y - 5, so row 1 starts at 105 when not scrolled, the same band updateAll
        // hit-tests.
        int y = 110 - editScrollY;
        for (int row = 1; row <= 7; row++) {
            int y1 = y - 5;
            int h = 32;

            String label;
            String value;
            switch (row) {
                case 1: label = "Nome:"; value = currentEditActivity.nome; break;
                case 2: label = "Sobre:"; value = currentEditActivity.assunto; break;
                case 3: label = "Hora:"; value = String.valueOf(currentEditActivity.hora); break;
                case 4: label = "Minuto:"; value = String.valueOf(currentEditActivity.minuto); break;
                case 5: label = "Dia:"; value = String.valueOf(currentEditActivity.dia); break;
                case 6: label = "Mês:"; value = String.valueOf(currentEditActivity.mes); break;
                default: label = "Ano:"; value = String.valueOf(currentEditActivity.ano); break;
            }

            int boxX = 120;
            int boxW = display.getWidth() - 32 - boxX;

            // Destaque do campo sob o cursor
            if (hoveredEditField == row && editingField == 0) {
                Panel hoverPanel = new Panel(boxX - 4, y1 - 4, boxW + 8, h + 8);
                hoverPanel.radius = 8;
                hoverPanel.render(display, true);
            }

            TextField field = editFields[row - 1];
            field.x = boxX;
            field.y = y1;
            field.w = boxW;
            field.h = h;
            field.arc = 8;
            field.value = value;
            field.render(display);

            Label rowLabel = new Label(32, y + 2, 80, label);
            rowLabel.fontSize = 16;
            rowLabel.color = Theme.TEXT_PRIMARY;
            rowLabel.Height = 20;
            rowLabel.render(display);
            y += 42;
        }
        display.clearClip();

        // Renderização do Scrollbar para a Tela de Edição
        if (maxEditScrollY > 0) {
            int sbW = 12;
            int sbX = display.getWidth() - sbW - 5;
            int sbY = 100;
            int sbH = display.getHeight() - 110;

            // Background do Scrollbar
            display.setColor(0, 0, 0, 50);
            display.fillRoundRect(sbX, sbY, sbW, sbH, 6);

            // Posição e tamanho da alça (thumb) do Scrollbar
            int contentH = 314;
            int viewH = display.getHeight() - 100;
            // Same thumb formula as the drag code in updateAll; maxEditScrollY is positive inside
            // this block, so the ratio never divides by zero.
            float ratio = (float)sbH / (contentH + viewH);
            int thumbH = Math.max(20, (int)(sbH * ratio));

            float scrollRatio = (float)editScrollY / maxEditScrollY;
            int thumbY = sbY + (int)(scrollRatio * (sbH - thumbH));

            // Cor do Thumb de acordo com o arraste
            if (isDraggingScrollbar) {
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 255);
            } else {
                display.setColor(150, 150, 150, 150);
            }

            display.fillRoundRect(sbX, thumbY, sbW, thumbH, 6);
        }
    }

    /**
     * External entry that skips the prompt modal and goes straight to the same background job; the
     * processing overlay shows until the job sets the result state.
     */
    @Override
    public void processAiCommand(String command) {
        currentState = State.AI_PROCESSING;
        startAiProcessing(command);
    }

    @Override
    public void onDestroy() {}

}
