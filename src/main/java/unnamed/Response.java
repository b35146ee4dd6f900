package unnamed;

/**
 * The values of a profile form; a null field is left out of the form sent.
 */
public class Response
{
    public String birthDay;
    public String birthMonth;
    public String birthYear;
    public String gender;
    public String country;
    public String region;
    public String locality;
    public String nickname;
    public String status;
}
