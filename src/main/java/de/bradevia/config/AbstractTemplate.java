package de.bradevia.config;

import de.bradevia.localization.ResourceProvider;

import java.io.Serializable;

import net.jakobmagiera.util.Nulltoolkit;

/**
 * Base of email, invoice and packing list templates: an id and a localized name. Templates are
 * equal if they are of the same class and have the same id; they sort by localized name.
 */
public abstract class AbstractTemplate implements Comparable<AbstractTemplate>, Serializable {

	private final String id;
	private String localizedName;

	/**
	 * The localized name is the text the resources hold for the id (the id itself if none).
	 */
	protected AbstractTemplate(final String templateId) {
		this(templateId, ResourceProvider.instance().getText(templateId));
	}

	protected AbstractTemplate(final String templateId, final String localizedName) {
		this.id = templateId;
		this.localizedName = localizedName;
	}

	public String getId() {
		return id;
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(final String localizedName) {
		this.localizedName = localizedName;
	}

	public abstract TemplateText getTemplateText();

	@Override
	public int compareTo(final AbstractTemplate other) {
		final int result = Nulltoolkit.compare(getLocalizedName(), other.getLocalizedName());
		return result != 0 ? result : Nulltoolkit.compare(getId(), other.getId());
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == getClass() && Nulltoolkit.equals(id, ((AbstractTemplate) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * The localized name, as the template choices in lists and combo boxes show it.
	 */
	@Override
	public String toString() {
		return getLocalizedName();
	}
}
