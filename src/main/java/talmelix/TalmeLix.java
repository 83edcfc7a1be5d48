/*
 * Shows the SendReceive loop in a JavaFX window, running the loop on its own thread. A
 * java.util.Timer fires every 500 ms and posts a task to the FX application thread. That task
 * copies the three result strings into the text areas and passes the checkbox state to the loop,
 * so a change to the checkbox takes effect within about half a second. RESET and EXIT only set
 * flags on the loop. Exiting waits for the loop thread to end before it stops the timer and the
 * platform.
 */
package talmelix;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The TalmeLix GUI application's main class.
 */
public class TalmeLix extends Application {

    TextArea status;
    TextArea current;
    TextArea historic;
    CheckBox makeReplies;
    Button reset;
    Button exit;

    /**
     * This one instance is shared by the loop thread and the UI, which reach it only through its
     * getters and setters.
     */
    SendReceive sr = new SendReceive();
    Thread th;
    Timer updateUI;

    @Override
    public void start(final Stage primaryStage) {

        GridPane pane = new GridPane();
        pane.setHgap(5);
        pane.setVgap(5);
        pane.setAlignment(Pos.TOP_LEFT);
        // The first column is fixed at 200 px; the text areas span two columns, and the two
        // buttons sit one per column.
        pane.getColumnConstraints().add(new ColumnConstraints(200));
        pane.setStyle("-fx-background-color: #d0d0f0;");
        pane.setPadding(new Insets(10, 10, 10, 10));

        makeReplies = new CheckBox("Reply to broadcasts");
        status = new TextArea();
        status.setPrefRowCount(1);
        status.setPrefHeight(30);
        status.setPrefColumnCount(80);
        status.setEditable(false);
        current = new TextArea();
        current.setPrefRowCount(8);
        current.setPrefColumnCount(80);
        current.setEditable(false);
        historic = new TextArea();
        historic.setPrefRowCount(8);
        historic.setPrefColumnCount(80);
        historic.setEditable(false);
        historic.setDisable(true);
        reset = new Button("RESET");
        exit = new Button("EXIT");

        pane.add(makeReplies, 0, 0);
        pane.add(status, 0, 1, 2, 1);
        pane.add(current, 0, 2, 2, 1);
        pane.add(historic, 0, 3, 2, 1);
        GridPane.setHalignment(reset, HPos.CENTER);
        pane.add(reset, 0, 4);
        GridPane.setHalignment(exit, HPos.CENTER);
        pane.add(exit, 1, 4);

        th = new Thread(sr);
        th.start();

        updateUI = new Timer();
        // The timer thread must not touch JavaFX nodes, so the update is handed to
        // Platform.runLater.
        updateUI.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    public void run() {
                        status.setText(sr.GetStatus());
                        current.setText(sr.GetCurrent());
                        historic.setText(sr.GetHistoric());
                        if (makeReplies.isSelected()) {
                            sr.SetMakeReplies(true);
                        } else {
                            sr.SetMakeReplies(false);
                        }
                    }
                });
            }
        }, 500, 500);

        Scene scene = new Scene(pane, 400, pane.getMinHeight());
        primaryStage.setTitle("TalmeLix.12.2015.tester@mail.example");
        // Closing the window goes through exitApp as well, so the loop thread is stopped the same
        // way in both cases.
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent we) {
                exitApp();
            }
        });
        exit.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                exitApp();
            }
        });
        reset.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                sr.DoReset();
            }
        });
        // The icons are loaded as resources from this class's package.
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("48x48.png")));
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("76x76.png")));
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("96x96.png")));
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("144x144.png")));
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("192x192.png")));
        primaryStage.setResizable(false);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * join blocks the FX thread until the loop reaches the top of its next pass and sees the exit
     * flag, which can take up to about 2 s.
     */
    void exitApp() {
        sr.DoExit();
        try {
            th.join();
        } catch (InterruptedException ie) {
        }
        updateUI.cancel();
        Platform.exit();
    }

    public static void main(String[] args) {
        launch(args);
    }

}
