/*
 * Sets up logging while the application object is being constructed. It calls
 * ConfigLogger.configure with "AK", then sets level 3 on the named loggers for seven components.
 */
package calc.app;

import androidlog.ConfigLogger;
import org.slf4j.LoggerFactory;

public class Application extends android.app.Application {

    public Application() {
        ConfigLogger.configure("AK");
        registerComponents();
    }

    private void registerComponents() {
        registerComponent("BelraRaView");
        registerComponent("BelraRaRenderer");
        registerComponent("GamePresenter");
        registerComponent("HybridInputMethod");
        registerComponent("CellFirstInputMode");
        registerComponent("DigitFirstInputMode");
        registerComponent("NeutralInputMode");
    }

    private void registerComponent(String componentName) {
        // The cast requires LoggerFactory to return ConfigLogger instances; any other logger type
        // would throw ClassCastException here.
        ConfigLogger logger = (ConfigLogger) LoggerFactory.getLogger(componentName);
        logger.setLevel(3);
    }
}
