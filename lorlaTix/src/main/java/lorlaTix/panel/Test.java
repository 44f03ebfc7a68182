/*
 * Empty JPanel subclass with no components, layout or behaviour.
 */
package lorlaTix.panel;

import javax.swing.JPanel;

public class Test extends JPanel {

    private static final long serialVersionUID = 1L;
}
