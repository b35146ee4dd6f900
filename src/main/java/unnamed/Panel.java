package unnamed;

public abstract class Panel 
{
	public boolean visible;
	private boolean active;
	private App app;
	public String title;
	
	public Panel(String title)
	{
		this.title = title;
	}
	
	public void setActive(boolean value)
	{
		active = value;
	}

	/**
	 * null until initContext is called.
	 */
	public App getContext()
	{
		return this.app;
	}

	public boolean getActive()
	{
		return active;
	}
	
	/**
	 * Create a new App for this panel
	 */
	public void initContext() {
		// Each call replaces the App with a new one.
		app = new App(this);
	}
}
