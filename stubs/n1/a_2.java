// Stand-in for the ads SDK's ad error, which no registry here serves.
package n1;

public class a_2 {
}
