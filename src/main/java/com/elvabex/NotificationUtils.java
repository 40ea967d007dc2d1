/*
 * Shows a small undecorated, always-on-top JavaFX window in the bottom-right corner of the primary
 * screen to announce a ticket. initData must run first, because it stores the Main instance and
 * computes the size and position that every later showNotification reuses. Each window fades in
 * over one second, waits five seconds, then fades out over one second. It then closes, clears
 * notificationAlive and calls back into Main. Clicking the window opens its URL in the default
 * browser and starts the fade-out at once.
 */
package com.elvabex;

import java.awt.Desktop;
import java.net.URI;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class NotificationUtils {

    /**
     * Set only by initData; until it runs these are zero and main is null.
     */
    private static double width, height, xPosition, yPosition;
    /**
     * Shared by every window and replaced on each fade, so it refers only to the most recently
     * started animation.
     */
    private static Timeline timeline;
    public static boolean notificationAlive;
    private static Main main;

    /**
     * Builds a new Stage, so it must be called on the JavaFX application thread.
     */
    public static synchronized void showNotification(String keyword, String ticketNo, String subject, String url) {
        notificationAlive = true;
        int duration = 1000;
        int grayTone = 30;
        String fontName = "Segoe UI";
        String subjectTextColor = "#bbbbbbee";
        VBox box = new VBox(10);
        box.setAlignment(Pos.CENTER);

        TextFlow tf = new TextFlow();
        tf.setLineSpacing(5);
        tf.setPadding(new Insets(20, 20, 20, 20));
        Text titleText = new Text();
        titleText.setText(keyword + "(" + ticketNo + ")");
        titleText.setFont(Font.font(fontName, FontWeight.BOLD, 18));
        titleText.setFill(Color.WHITE);
        Text subjectText = new Text();
        subjectText.setText("\n" + subject);
        subjectText.setFont(Font.font(fontName, 15));
        subjectText.setFill(Color.web(subjectTextColor));
        tf.getChildren().addAll(titleText, subjectText);
        tf.setTextAlignment(TextAlignment.CENTER);
        box.getChildren().addAll(tf);
        box.setBackground(new Background(new BackgroundFill(Color.rgb(grayTone, grayTone, grayTone), CornerRadii.EMPTY, Insets.EMPTY)));
        Scene scene = new Scene(box, width, height);
        Stage stage = new Stage();
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(scene);
        stage.setX(xPosition);
        stage.setY(yPosition);
        // Starts fully transparent so the first timeline can fade it up to opacity 1.
        stage.setOpacity(0);
        stage.setAlwaysOnTop(true);
        stage.show();

        KeyValue fadeInKeyValue = new KeyValue(stage.opacityProperty(), 1);
        KeyFrame fadeInKeyFrame = new KeyFrame(Duration.millis(duration), fadeInKeyValue);
        timeline = new Timeline();
        timeline.getKeyFrames().add(fadeInKeyFrame);
        timeline.play();

        EventHandler<ActionEvent> onFadeOutFinished = event -> {
            stage.close();
            notificationAlive = false;
            main.removeFromToBeNotifiedList();
        };

        KeyValue fadeOutKeyValue = new KeyValue(stage.opacityProperty(), 0);
        // The handler fires when this frame is reached, so the window closes, and Main is called,
        // only after opacity has reached 0.
        KeyFrame fadeOutKeyFrame = new KeyFrame(Duration.millis(duration), onFadeOutFinished, fadeOutKeyValue);
        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> {
            timeline = new Timeline();
            timeline.getKeyFrames().add(fadeOutKeyFrame);
            timeline.play();
        });
        delay.play();

        // Stopping the pause keeps the five-second timer from starting a second fade-out after the
        // click has started one. A failure to browse is only printed, and the window still fades
        // out.
        box.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            delay.stop();
            try {
                Desktop.getDesktop().browse(new URI(url));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            timeline = new Timeline();
            timeline.getKeyFrames().add(fadeOutKeyFrame);
            timeline.play();
        });
    }


    public static void initData(Main main) {
        NotificationUtils.main = main;
        double paddingRight = 20;
        double paddingBottom = 20;
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        width = 330;
        height = 110;

        // Anchors the window 20 pixels from the right and bottom edges. For visual bounds of 1920
        // by 1040, x = 1920 - 350 = 1570 and y = 1040 - 130 = 910.
        xPosition = primaryScreenBounds.getWidth() - (width + paddingRight);
        yPosition = primaryScreenBounds.getHeight() - (height + paddingBottom);
    }
}
