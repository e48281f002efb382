/*
 * A Swing panel for picking a CalendarRange with two date pickers, one for the begin date and one
 * for the end date, placed in a single row. The stored model is set first, and both pickers are
 * filled from it. When either picker commits, a candidate range is built from both pickers'
 * current dates. If the candidate is valid it becomes the model; if not, both pickers are reset to
 * the last accepted range. setModel only replaces the stored range and does not update the
 * pickers.
 */
package de.bradevia.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.model.CalendarRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Input for a date range, using two datepickers.
 */
public class CalendarRangeInput extends JPanel
{

	/**
	 * Datepicker for begin date.
	 */
	private final JXDatePicker beginDatePicker = new JXDatePicker();

	/**
	 * Datepicker for end date.
	 */
	private final JXDatePicker endDatePicker = new JXDatePicker();

	/**
	 * The last range that was accepted, which is what both pickers fall back to after an invalid
	 * commit.
	 */
	private CalendarRange model;

	/**
	 * Constructor.
	 * @param model Initial model.
	 */
	public CalendarRangeInput(final CalendarRange model)
	{
		setModel( model );

		// This reads getBegin and getEnd from the passed model, so a null model fails here.
		initDatePickers( model );

		beginDatePicker.addActionListener( new ActionListener()
			{

				public void actionPerformed(final ActionEvent e)
				{
					// Only the commit command runs validation; other action commands from the
					// picker leave the model untouched.
					if( "datePickerCommit".equals( e.getActionCommand() ) )
						validateRange();
				}
			} );

		endDatePicker.addActionListener( new ActionListener()
			{

				public void actionPerformed(final ActionEvent e)
				{
					if( "datePickerCommit".equals( e.getActionCommand() ) )
						validateRange();
				}
			} );

		// The seven columns are label, gap, picker, gap, label, gap, picker, so rc(1, 3) places
		// the begin picker in the third column, after the first label and its 5dlu gap.
		final FormLayout layout = new FormLayout( "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref", //$NON-NLS-1$
				"pref"); //$NON-NLS-1$
		final DefaultFormBuilder builder = new DefaultFormBuilder( layout, this );
		final CellConstraints cc = new CellConstraints();

		builder.addLabel( "von", cc.rc( 1, 1 ) );
		builder.add( beginDatePicker, cc.rc( 1, 3 ) );
		builder.addLabel( "bis", cc.rc( 1, 5 ) );
		builder.add( endDatePicker, cc.rc( 1, 7 ) );
	}

	private void initDatePickers(final CalendarRange model)
	{
		beginDatePicker.setDate( model.getBegin() );
		endDatePicker.setDate( model.getEnd() );
	}

	public CalendarRange getModel()
	{
		return model;
	}

	public void setModel(final CalendarRange model)
	{
		this.model = model;
	}

	/**
	 * check if the current state of the widget represents a valid range
	 */
	private void validateRange()
	{
		// The candidate always pairs both pickers' current dates, so a commit in either picker
		// checks the whole range.
		final CalendarRange newModel = new CalendarRange( beginDatePicker.getDate(), endDatePicker.getDate() );
		// On failure both pickers are reset, discarding any uncommitted change in the other picker
		// too.
		if( !newModel.isValid() )
		{
			// reset pickers, discard invalid value
			initDatePickers( getModel() );
		} else
		{
			setModel( newModel );
		}
	}

}
