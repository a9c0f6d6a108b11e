package ui;

import com.sun.awt.AWTUtilities;

import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.EUtil;

/**
 * Undecorated, rounded busy indicator. Only one is tracked at a time through the static wait
 * field.
 */
public class Waiting extends JDialog{
	private static final long serialVersionUID = 1L;
	
	private static Waiting wait;

	/**
	 * Create the dialog.
	 */
	public Waiting(Rectangle bounds) {
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 124;
		int height = 124;
		setModal(true);
		
		JLayeredPane layeredPane = new JLayeredPane();  
		add(layeredPane);
		
		JPanel bgPanel = new JPanel();  
		bgPanel.setBounds(0,0,width,height);
		layeredPane.add(bgPanel); //添加层
		
		JPanel mainPanel = new JPanel(); 
		mainPanel.setBounds(0,0,width,height);
		mainPanel.setLayout(null);
		layeredPane.add(mainPanel); //添加的第二层
		
		JLabel bgLabel = new JLabel("");
		bgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		bgLabel.setIcon(new ImageIcon(EUtil.getWorkHome()+"/res/loading.gif"));
		bgLabel.setBounds(0, 0, width, height);
		mainPanel.add(bgLabel);
		
		// Width and height are fixed at 124, so the indicator is centred on the given bounds
		// regardless of the icon size.
		setBounds(centx-width/2, centy-height/2, width, height);
		setUndecorated(true);
	}
	

	/**
	 * The dialog is shown only after 100 ms, so a hideView call within that delay clears the flag
	 * and prevents it from appearing. Both are done on the event thread, so a hide from a callback
	 * thread either comes before the show, which then finds the flag cleared, or closes the shown
	 * dialog.
	 */
	private static volatile boolean toShow = false;
	private static Timer timer = new Timer();
	public static void showView(Rectangle bounds){
		wait = new Waiting(bounds);
		// Corner arcs are 26 pixels; the shape must be set after construction, once the size is
		// known.
		AWTUtilities.setWindowShape(wait, new RoundRectangle2D.Double(0,0,wait.getWidth(),wait.getHeight(),26, 26));
		toShow = true;
		timer.schedule(new TimerTask(){
			public void run(){
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						if(toShow){
							wait.setVisible(true);
						}
					}
				});
			}
		}, 100);
		
	}
	
	/**
	 * Must follow a showView call; otherwise wait is null and this throws.
	 */
	public static void hideView(){
		toShow = false;
		final Waiting shown = wait;
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				shown.dispose();
			}
		});
	}
}
