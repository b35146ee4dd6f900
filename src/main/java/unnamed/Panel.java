package unnamed;

public abstract class Panel 
{
	public boolean visible;
	private boolean unread;
	private ItemView view;
	public String name;
	public boolean collapsed;
	
	public Panel(String title)
	{
		this.name = title;
	}
	
	public void setUnread(boolean value)
	{
		unread = value;
	}

	/**
	 * null until initContext is called.
	 */
	public ItemView getContext()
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
	public void initContext() {
		// Each call replaces the view with a new one.
		view = new ItemView(this);
	}

	public ItemView getView()
	{
		return getContext();
	}

	public void createView()
	{
		initContext();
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
