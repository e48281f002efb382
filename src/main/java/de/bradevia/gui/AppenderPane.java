/*
 * Sends log4j output into a read-only Swing text area that sits in a scroll pane, so log lines can
 * be shown in the GUI. The appender's writer passes each written string to updateTextArea, which
 * appends it and moves the caret toward the last line. The constructor also attaches a
 * java.util.logging handler to OpenBrowserAction's logger, so that logger's records reach the same
 * text area. Either getJComponent or the first log write builds the components.
 */
package de.bradevia.gui;

import de.bradevia.BradeviaConstants;

import java.awt.Color;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.jdesktop.swingx.action.OpenBrowserAction;

public class AppenderPane extends WriterAppender {

    public AppenderPane() {
        super();
        // Each write override goes to updateTextArea. Only the char-array path also fills the
        // StringWriter's own buffer.
        Writer writer = new StringWriter() {
            
            @Override
            public void write(char[] cbuf, int off, int len) {
                super.write(cbuf, off, len);
                updateTextArea(new String(cbuf, off, len));
            }
            
            /*
             * (non-Javadoc)
             * 
             * @see java.io.Writer#write(java.lang.String)
             */
            @Override
            public void write(String string) {
                updateTextArea(string);
            }
            
            /*
             * (non-Javadoc)
             * 
             * @see java.io.Writer#write(java.lang.String, int, int)
             */
            @Override
            public void write(String str, int off, int len) {
                updateTextArea(str.substring(off, off + len));
            }
        };
        
        // WriterAppender formats each event with its layout and writes the result to this writer.
        setWriter(writer);
        Handler jdkLogAppenderHandler = new Handler() {
            
            /*
             * (non-Javadoc)
             * 
             * @see java.util.logging.Handler#close()
             */
            @Override
            public void close() throws SecurityException {
                // Closing the handler closes this appender.
                AppenderPane.this.close();
            }
            
            /*
             * (non-Javadoc)
             * 
             * @see java.util.logging.Handler#flush()
             */
            @Override
            public void flush() {
            
            }
            
            /*
             * (non-Javadoc)
             * 
             * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
             */
            @Override
            public void publish(LogRecord record) {
                // Each record becomes a DEBUG event, whatever its own level. It uses the record's
                // logger name and raw message.
                LoggingEvent event = new LoggingEvent(record.getLoggerName(), Logger.getLogger(record.getLoggerName()), Priority.DEBUG, record.getMessage(), record.getThrown()); 
                AppenderPane.this.append(event);
            }
        };
        
        // Attached only to the logger named after OpenBrowserAction, so records from other JDK
        // loggers do not reach this pane.
        java.util.logging.Logger.getLogger(OpenBrowserAction.class.getName()).addHandler(jdkLogAppenderHandler);
        java.util.logging.Logger.getLogger("global").setLevel(java.util.logging.Level.FINE);
    }
    
    private void init() {
        // The null check makes the build happen once. Callers do not need to call init first.
        if (textarea == null) {
            textarea = new JTextArea(10, 12);
            scrollPane = new JScrollPane(textarea);
            
            Color bgColor = textarea.getBackground();
            textarea.setEditable(false);
            // Sets the background read before setEditable back onto the area, so its color stays
            // the same.
            textarea.setBackground(bgColor);
        }
    }
    
    public AppenderPane(Layout layout) {
        // this() sets up the writer and the JDK handler first. The layout is then stored for
        // WriterAppender to use.
        this();
        this.layout = layout;
    }
    
    public JComponent getJComponent() {
        init();
        return scrollPane;
    }
    
    private void updateTextArea(final String logLine) {
        init();
        textarea.append(logLine);
        
        // Make sure the last line is always visible
        String text = textarea.getText();
        int length = text.length();
        // Look for the next to last newline and set the caret
        // position after it.
        int pos = text.substring(0, length - 2).lastIndexOf(BradeviaConstants.NEWLINE);
        
        // position of the last line: the begin of the last
        // appended line
        if (pos > length - 3 || pos < 0) {
            // No newline found gives -1, which becomes 0, so the caret goes to 2.
            pos = 0;
        }
        
        textarea.setCaretPosition(pos + 2);
    }
    
    /**
     * Both stay null until init runs.
     */
    private JTextArea textarea;
    private JScrollPane scrollPane;
}
