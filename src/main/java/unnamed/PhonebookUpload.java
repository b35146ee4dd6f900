package unnamed;

/**
 * The number of phone-book batch results still to come after the one being handled: the result that
 * finds it at 0 is the last, and saves the phone book.
 */
public class PhonebookUpload
{
    public static int pendingBatches;
}
