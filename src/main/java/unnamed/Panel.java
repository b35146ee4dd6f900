package unnamed;

public abstract class Panel 
{
	public boolean visible;
	private boolean unread;
	private ItemView view;
	public String name;
	public boolean collapsed;
	
	public Panel(String name)
	{
		this.name = name;
	}
	
	public void setUnread(boolean value)
	{
		unread = value;
	}

	/**
	 * null until createView is called.
	 */
	public ItemView getView()
	{
		return this.view;
	}

	public boolean getUnread()
	{
		return unread;
	}
	
	/**
	 * Create a new view for this panel
	 */
	public void createView() {
		// Each call replaces the view with a new one.
		view = new ItemView(this);
	}

	public boolean hasUnread()
	{
		return unread;
	}

	public void markUpdated(boolean value)
	{
		setUnread(value);
	}
}
