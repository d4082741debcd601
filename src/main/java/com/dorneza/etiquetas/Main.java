/*
 * Shows a fixed-size AWT window listing label names fetched from the label server, and prints the
 * selected one through SWT. The list loads once in the constructor, again on Atualizar, and again
 * after a print the user confirms. Imprimir passes the selected name to Util.print and, on a yes
 * answer, reports it to the server before reloading. Button handlers run on the AWT event thread,
 * the same thread the Swing timer in main uses to pump SWT events.
 */
package com.dorneza.etiquetas;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.eclipse.swt.widgets.Display;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class Main extends Frame  {

	public Main() {
		initComponents();
		
		// Centraliza a janela na tela.
	   	Dimension dim  = getToolkit().getScreenSize();
	   	// These sizes come from pack() in initComponents, so centering must follow it; for
	   	// example, a frame 400 wide on a 1920-wide screen gets x = 760.
	   	final int screenWidth = dim.width,
	   			screenHeight = dim.height,
	   			frameWidth   = getWidth(),
	   			frameHeight  = getHeight();
	   	setLocation((screenWidth - frameWidth) / 2, (screenHeight - frameHeight) / 2);
	   	
		loadListToPrint();
	}
	
	private void loadListToPrint() {
		// Clearing first makes a reload replace entries rather than append them. Only the first
		// response line is read and split on '|', with empty pieces skipped, so "a.png|b.png"
		// gives two entries.
		listToPrint.removeAll();
		// Busca no servidor as etiquetas a imprimir.
		// Aqui será carregado o listToPrint.
		try (Scanner resposta = new Scanner(Util.getHttpStream(Util.servidor() + "/sistema/public/modulo/scp/img/etiqueta.php"))) {
			if (resposta.hasNextLine()) {
				StringTokenizer texto = new StringTokenizer(resposta.nextLine(), "|");
				if (texto.countTokens() > 0) {
					while (texto.hasMoreTokens()) {
						listToPrint.add(texto.nextToken());
					}
					return;
				}
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Não foi possivel acessar servidor!\n Verifique sua conexão com a internet.");
		}
		// Reached both on an empty response and after a connection error, so a failed fetch shows
		// two dialogs in turn.
		JOptionPane.showMessageDialog(this, "Nenhuma etiqueta para imprimir");
	}

	private void printEtiqueta() {	
		String selecionado = listToPrint.getSelectedItem();
		if (selecionado == null) {
			JOptionPane.showMessageDialog(this, "Selecione uma etiqueta!");
			return;
		}
		try {
			// Display.getCurrent() returns the SWT display bound to the calling thread, which here
			// is the AWT event thread running the button handler.
			Util.print(Display.getCurrent(), selecionado);
			int escolha = JOptionPane.showConfirmDialog(this, "Etiqueta impressa corretamente?", null, JOptionPane.YES_NO_OPTION);
			if (escolha == JOptionPane.YES_OPTION) {
				// Reports the selected entry as printed by sending its text as nr_prontuario; the
				// response words are only echoed to standard output.
				Scanner resposta = new Scanner(Util.getHttpStream(Util.servidor() + "/sistema/public/modulo/scp/img/impresso.php?nr_prontuario="+selecionado));
				while (resposta.hasNext()) {
					System.out.println(resposta.next());
				}
				resposta.close();
				// The list is reloaded only after a confirmed print; a no answer leaves it
				// unchanged.
				loadListToPrint();
			}
		} catch (Exception e) {
			// Any failure, including the no-printer exception from Util.print, ends up here as a
			// dialog showing the exception message.
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
    
	private void initComponents() {
        panel1 = new Panel();
        label1 = new Label();
        listToPrint = new List();
        button1 = new Button();
        button2 = new Button();
        label2 = new Label();

        // pack() below replaces these bounds with the panel's preferred size.
        setBounds(new Rectangle(0, 0, 400, 300));
        setResizable(false);
        setTitle("Etiquetas");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        panel1.setLayout(new AbsoluteLayout());

        label1.setText("Etiquetas:");
        // A width and height of -1 let the component keep its preferred size.
        panel1.add(label1, new AbsoluteConstraints(10, 70, -1, -1));

        panel1.add(listToPrint, new AbsoluteConstraints(110, 70, 200, 160));

        button1.setLabel("Imprimir");
        button1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                button1ActionPerformed(evt);
            }
        });

        panel1.add(button1, new AbsoluteConstraints(320, 70, -1, -1));

        button2.setLabel("Atualizar");
        button2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                button2ActionPerformed(evt);
            }
        });

        panel1.add(button2, new AbsoluteConstraints(320, 100, -1, -1));

        label2.setText("Antes de imprimir selecione o prontuário do paciente!");
        panel1.add(label2, new AbsoluteConstraints(10, 10, 380, 50));

        add(panel1, BorderLayout.CENTER);

        pack();
    }

    private void exitForm(WindowEvent evt) {
        // Ends the whole JVM, which also stops the SWT pumping timer started in main.
        System.exit(0);
    }

    private void button1ActionPerformed(ActionEvent evt) {
        printEtiqueta();
    }

    private void button2ActionPerformed(ActionEvent evt) {
    	loadListToPrint();
    }

    public static void main(String args[]) {
        // The frame is built on the AWT event thread, which also runs the timer below and the
        // print calls.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Main().setVisible(true);
            }
        });
        // Runs SWT's event loop on the AWT event thread, where Util.print creates the display, so
        // that GTK sends the print jobs.
        new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // This is null until an SWT display exists on this thread; once one does, each
                // tick dispatches all pending SWT events before handing control back to AWT.
                Display display = Display.getCurrent();
                while (display != null && display.readAndDispatch());
            }
        }).start();
    }

    private Button button1, button2;
    private Label label1, label2;
    private List listToPrint;
    private Panel panel1;
}
