/*
 * Serializable bundle of game settings: ship lengths, a list of accented letters, present-tense
 * conjugation tables for a set of Spanish verbs with their subject pronouns, and the rules file
 * name, contents and win/lose texts.
 */
import java.io.Serializable;

public class PassData implements Serializable {

	/**
	 * Fixed at 1, so serialized objects stay compatible while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	// boat vars
	public int[] boatTypes = { 2, 2, 3, 3, 4 };

	// verb tense vars
	public String accentsl = "áàâäçéèêëïîíñóôöœúùûüÿß";
	public String[] answer1 = { "hablo", "hablas", "habla", "hablamos",
			"habláis", "hablan" };
	public String[] answer2 = { "bailo", "bailas", "baila", "bailamos",
			"bailáis", "bailan" };
	public String[] answer3 = { "canto", "cantas", "canta", "cantamos",
			"cantáis", "cantan" };
	public String[] answer4 = { "navego", "navegas", "navega", "navegamos",
			"navegáis", "navegan" };
	public String[] answer5 = { "cocino", "cocinas", "cocina", "cocinamos",
			"cocináis", "cocinan" };
	public String[] answer6 = { "escucho", "escuchas", "escucha", "escuchamos",
			"escucháis", "escuchan" };
	public String[] answer7 = { "escucho", "escuchas", "escucha", "escuchamos",
			"escucháis", "escuchan" };
	public String[] answer8 = { "escucho", "escuchas", "escucha", "escuchamos",
			"escucháis", "escuchan" };
	public String[] pronouns = { "yo", "tú", "él", "nosotros", "vosotros",
			"ellas" };
	public String[] verbs = { "hablar", "bailar", "cantar", "navegar",
			"cocinar", "escuchar", "7", "8" };
	/**
	 * Field initializers run in textual order, so answer1 to answer8 are already set here.
	 * answers[i] holds the six forms of verbs[i] in the order of pronouns; for example,
	 * answers[0][1] is "hablas" for "tú".
	 */
	public String[][] answers = { answer1, answer2, answer3, answer4, answer5,
			answer6, answer7, answer8 };

	// rules vars
	public String rulesFileName = "";
	/**
	 * These three have no initial value and stay null until assigned.
	 */
	public String rulesFile;
	public String wonText;
	public String lostText;

}
