// Stand-in for the ads SDK's load error, which no registry here serves: c() gives its message.
package n1;

public class m_2 extends a_2 {
    private final String message;

    public m_2(String message) {
        this.message = message;
    }

    public String c() {
        return message;
    }
}
