package base.core.app.state;

/**
 * The application's state holder (MySymptomsApplication.appState); nothing stores state in it yet.
 */
public class AppState {
}
