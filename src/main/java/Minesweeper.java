import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// *
// * Основной класс - минимум логики.
// * Создаем экземпляр класса GameDisplay и запускаем его
// * в методе startApp()
// *

public class Minesweeper extends MIDlet {

  /**
   * The display is created during construction and given the MIDlet, so it exists before the first
   * startApp call.
   */
  private GameDisplay game =
    new GameDisplay(this);

  /**
   * Переход в активное состояние
   */
  public final void startApp() throws MIDletStateChangeException {
    // Runs again on each resume from the paused state, since pauseApp keeps no state of its own.
    game.start(game);
  }

  /**
   * Переход в пассивное состояние
   */
  public final void pauseApp() {}

  /**
   * Завершение работы
   * @param unconditional - флаг безусловного завершения
   */
  public final void destroyApp(final boolean unconditional)
    throws MIDletStateChangeException {}

}
