/**
 * Holds the decoded launch data: RDP settings text with placeholders, and the access key that gets
 * encrypted into them and stored as a credential.
 */
public class UserLoginKey {

    private String args;

    private String accessKey;


    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    @Override
    public String toString() {
        return "UserLoginKey{" +
                "args='" + args + '\'' +
                ", accessKey='" + accessKey + '\'' +
                '}';
    }
}
