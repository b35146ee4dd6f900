package unnamed;

public abstract class Panel 
{
	public boolean visible;
	private boolean active;
	private ItemView app;
	public String name;
	public boolean collapsed;
	
	public Panel(String title)
	{
		this.name = title;
	}
	
	public void setActive(boolean value)
	{
		active = value;
	}

	/**
	 * null until initContext is called.
	 */
	public ItemView getContext()
	{
		return this.app;
	}

	public boolean getActive()
	{
		return active;
	}
	
	/**
	 * Create a new view for this panel
	 */
	public void initContext() {
		// Each call replaces the view with a new one.
		app = new ItemView(this);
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
		return active;
	}

	public void markUpdated(boolean value)
	{
		setActive(value);
	}
}
