/*
 * Holds a two-hand card game: a deck, a discard pile, the card in hand, and either a computer
 * opponent or a Connect link to a remote player. Cards are ints from 0 to deckSize-1; with mod,
 * card/mod is the row and card%mod the column. As a Sendable, it lets Connect share the dealer's
 * deck order through sendInitial and getInitial. Remote moves arrive through getMove, while
 * offline play uses opponentOn and opponentOff. gameWon looks for a split of a hand into a group
 * of three and a group of four that each pass checkOneHand.
 */
import java.util.Arrays;

import javax.swing.JApplet;

public class Game implements Sendable {
    /**
     * size can be smaller than the array; reshuffle passes numDiscards-1 to leave out the top
     * card.
     */
    class Deck {
	int size;
	int deck[], draw;
	public int getSize() { return size; }
	public Deck(int cards[], int size) {
	    deck = cards;
	    this.size = size;
	    draw = 0;
	}

	public int getCard(int pos) {
	    return deck[pos];
	}

	public void setCards(int setdeck[]) {
	    deck = setdeck;
	}

	/**
	 * Shuffles with 2000 swaps of two random positions, which may coincide.
	 */
	public Deck(int deckSize) {
	    int i;
	    int temp;
	    int pos1, pos2;
	    deck = new int[deckSize];
	    size = deckSize;
	    for (i=0; i<deckSize; i++)
		deck[i] = i;

	    for (i=0; i<2000; i++) {
		pos1 = (int)(Math.random()*deckSize);
		pos2 = (int)(Math.random()*deckSize);
		temp = deck[pos1];
		deck[pos1] = deck[pos2];
		deck[pos2] = temp;
	    }
	    draw = 0;
	}

	public int deckLeft() {
	    return size-draw;
	}

	/**
	 * Callers must check deckLeft first, because no bound is checked here.
	 */
	public int nextCard() {
	    return deck[draw++];
	}
    }


    int handSize = 7;
    int hand1[] = new int[handSize];
    int hand2[] = new int[handSize];
    int topCard;
    Deck deck;
    int discards[];
    int numDiscards;

    public void processConnection(double elapsed) {
	if (gameConnection!=null)
	    gameConnection.process(elapsed);
    }
    public double getWaiting() {
	if (gameConnection!=null)
	    return waiting;
	return 0;
    }
    public void sendName(String name) {
	if (gameConnection!=null)
	    gameConnection.sendName(name);
    }
    public String getOpponent(double elapsed) {
	if (gameConnection==null)
	    return " ";
	else
	    return gameConnection.getName(elapsed);
    }
    public String getGameID() {
	if (gameConnection==null)
	    return "own game";
	else
	    return "game id "+gameConnection.getPartnerName();
    }

    /**
     * The deck order goes into indices 1..size, leaving 0 for sendArray to fill; a deck of 52
     * needs an array of 53.
     */
    public void sendInitial() {
	if (gameConnection==null)  return;
	String[] strArray = new String[deck.getSize()+1];
	int i;

	for (i=0; i<strArray.length-1; i++) {
	    strArray[i+1] = ""+deck.getCard(i);
	}
	if (gameConnection==null)  return;
	gameConnection.sendArray(strArray);
    }

    /**
     * Called from Connect.process in status 2. Passing 1 exceeds timeDelay, so the reSendTime gate
     * never holds it back. The reply must contain at least a full deck of numeric lines; parseInt
     * throws on anything else. The method adopts that order, then marks the deck as received and
     * consumes those lines.
     */
    public void getInitial() {
	if (gameConnection==null)  return;
	waiting = 0;
	String[] strArray = gameConnection.getArray(1);
	if (strArray==null)  return;
	if (strArray.length<deck.getSize())  return;
        int[] intArray = new int[deck.getSize()];
	for (int i=0; i<deck.getSize(); i++)
	    intArray[i] = Integer.parseInt(strArray[i]);
	deck.setCards(intArray);
	gameConnection.gotInitial();
	gameConnection.received(strArray, deck.getSize());
    }

    double waiting = 0;
    Connect gameConnection;
    int inHand;

    /**
     * Needs a connection. waiting accumulates time since the last move, and the method returns -1
     * while nothing new has arrived.
     */
    public int getMove(double elapsed) {
	waiting += elapsed;
	String[] strArray = gameConnection.getArray(elapsed);
	if (strArray==null)  return -1;
	if (strArray.length<1)  return -1;
	int retval = Integer.parseInt(strArray[0]);
	waiting = 0;
	gameConnection.received(strArray, 1);
	return retval;
    }

    public void sendMove(int destiny) {
	if (gameConnection==null)
	    return;
	String[] strArray = new String[2];
	
	strArray[1] = ""+destiny;
	waiting = 0;
	gameConnection.sendArray(strArray);
    }

    /**
     * Offline play reports 11, the same value as a connected dealer that has sent its deck.
     */
    public int connectStatus() {
	if (gameConnection==null)
	    return 11;
	else
	    return gameConnection.getStatus();
    }

    public void disconnect() {
	gameConnection = null;
    }

    public boolean connected() {
	return (gameConnection!=null);
    }

    public int deckLeft() {
	return deck.deckLeft();
    }

    /**
     * Alternates cards between the two hands, with the flag choosing who is dealt first. It draws
     * 2*handSize+1 cards, 15 for hands of 7, and the last becomes topCard.
     */
    public void deal(boolean hand1OrHand2First) {
	int i;
	for (i=0; i<handSize; i++) {
	    if (hand1OrHand2First) {
		hand1[i] = deck.nextCard();
		hand2[i] = deck.nextCard();
	    }
	    else {
		hand2[i] = deck.nextCard();
		hand1[i] = deck.nextCard();
	    }
	}
	topCard = deck.nextCard();
    }

    public Game(int deckSize,String gamenum,JApplet parent,boolean offline) {
	deck = new Deck(deckSize);
	discards = new int[deckSize];
	numDiscards = 0;
	gameConnection = null;
	if (!offline)
	    gameConnection = new Connect(parent, gamenum, this);
    }

    public void draw() {
	inHand = deck.nextCard();
    }

    /**
     * Takes the top discard back into hand; numDiscards must be above 0.
     */
    public void unDiscard() {
	inHand = discards[--numDiscards];
    }

    /**
     * Returns -1 when no decision is made on this call, which happens about 90% of the time.
     * Otherwise it returns a hand index to swap inHand into, or handSize+1 to decline. sameColumn
     * counts the cards in hand2 sharing each card's column, itself included. For example, columns
     * {2,2,5,7,7,7,9} give {2,2,1,3,3,3,1} and pick index 2.
     */
    public int opponentOn(int mod) {
	if(gameConnection!=null)
	    return getMove(.04);
	if(Math.random()>.099)  return -1;

	if (numDiscards < 7)
	    return handSize+1; 

	int minval = handSize;
	int sameColumn[] = new int[handSize];
	for(int i = 0; i< handSize; i++) {
	    int count = 0;
	    for(int j = 0; j<handSize; j++) {
		if(hand2[i]%mod == hand2[j]%mod)
		    count++;
	    }
	    sameColumn[i] = count;
	    if(count < minval) {
		minval = count;
	    }
	}
	// inHand differs from lastTop when it was drawn from the deck rather than taken from the
	// discards; such cards are declined 20% of the time.
	if(inHand != lastTop && 
	   Math.random()>.8) {
	    return handSize+1;
	}

	for(int i = 0; i<handSize; i++) {
	    if(sameColumn[i] == 1) {
		return i;
	    }
	}

	for(int i = 0; i<handSize; i++) {
	    if(sameColumn[i] > 4) {
		return i;
	    }
	}
	
	int countRank = 0;
	for(int i = 0; i<handSize; i++) {
	     if(hand2[i]%mod == inHand%mod) {
		 countRank++;
	     }
	}
	if(countRank == 0)
	    return handSize+1;
	
	for(int i = 0; i<handSize; i++) {
	    if(hand2[i]%mod != inHand%mod && sameColumn[i] < 3)
		return i;
	}
	 
	return handSize+1;
    }
    int lastTop = -1;
    /**
     * Returns -1 with no decision, or else 1 when the top discard shares a column holding 2 or 3
     * hand cards (checked only on half of the calls), otherwise 0. Seven or more discards
     * guarantee that getTop has a card. It records lastTop for opponentOn.
     */
    public int opponentOff(int mod) {
	if(gameConnection!=null) 
	    return getMove(.04);
	if(Math.random()>.099)  return -1;
	
	if (numDiscards < 7)
	    return 0;
	
	int sameColumn[] = new int[handSize];
	for(int i = 0; i<handSize; i++) {
	    int count = 0;
	    for(int j = 0; j<handSize; j++) {
		if(hand2[i]%mod == hand2[j]%mod)
		    count++;
	    }
	    sameColumn[i] = count;
	}
	
	int top = getTop();
	lastTop = top;
	 
	if(Math.random()>.5)
	    for(int i = 0; i<handSize; i++) {
		if(hand2[i]%mod == top%mod) {
		    if(sameColumn[i] == 2 || sameColumn[i] == 3) {
			return 1;
		    }
		}
	    }
	
	return 0;
    }

    public void swapCards(int whichHand, int card1pos, int card2pos) {
	int temp = 0;
	if (whichHand == 0) {
	    temp = hand1[card1pos];
	    hand1[card1pos] = hand1[card2pos];
	    hand1[card2pos] = temp;
	}
	else {
	    temp = hand2[card1pos];
	    hand2[card1pos] = hand2[card2pos];
	    hand2[card2pos] = temp;
	}
    }
    /**
     * True when all columns are equal, or when all cards share one row with consecutive columns.
     * With mod 13, both {1,14,27} and {14,15,16} pass. It sorts the caller's array in place.
     */
    boolean checkOneHand(int dealt[], int mod) {
	int len = dealt.length;

	int dealtMod[] = new int[len];
	for (int i=0; i<len; i++)
	    dealtMod[i] = dealt[i]%mod;

	Arrays.sort(dealtMod);
	if (dealtMod[0] == dealtMod[len-1]) // homogenous
	    return true;
	
	Arrays.sort(dealt);
	if (dealt[0]/mod != dealt[len-1]/mod) return false;
	for (int i=1; i<len; i++)
	    if (dealtMod[0]+i != dealtMod[i]) return false;

	return true;
    }
    boolean checkHand(int whichHand, int fourPos[], int mod, String gridOrig[][]) {
	int i,j;

	int len = fourPos.length;

	int four[] = new int[len];
	for (i=0; i<len; i++)
	    four[i] = hand2[fourPos[i]];
	if (whichHand == 0) {
	    for (i=0; i<len; i++)
		four[i] = hand1[fourPos[i]];
	}
	
	int four2[] = new int[len];

	// per card: [0] holds the count, followed by the cards with the same grid entry
	int fourOwned[][] = new int[len][mod+1];
	for (i=0; i<len; i++) {
	    int currCount = 0;
	    for (j=0; j<mod; j++) {
		int card = four[i];
		int m = card/mod;
		int n = card%mod;
		if (gridOrig[m][j].equals(gridOrig[m][n])) {
		    currCount++;
		    fourOwned[i][currCount] = m*mod+j;
		}
	    }
	    fourOwned[i][0] = currCount;
	}

	int pos[] = new int[len];
	if (len>3) {
	    for (pos[0]=0; pos[0]<fourOwned[0][0]; pos[0]++)
		for (pos[1]=0; pos[1]<fourOwned[1][0]; pos[1]++)
		    for (pos[2]=0; pos[2]<fourOwned[2][0]; pos[2]++)
			for (pos[3]=0; pos[3]<fourOwned[3][0]; pos[3]++) {
			    four2[0] = fourOwned[0][pos[0]+1];
			    four2[1] = fourOwned[1][pos[1]+1];
			    four2[2] = fourOwned[2][pos[2]+1];
			    four2[3] = fourOwned[3][pos[3]+1];
			    
			    if (checkOneHand(four2, mod)) return true;
			}
	}
	else {
	    for (pos[0]=0; pos[0]<fourOwned[0][0]; pos[0]++) {
		for (pos[1]=0; pos[1]<fourOwned[1][0]; pos[1]++) {
		    for (pos[2]=0; pos[2]<fourOwned[2][0]; pos[2]++) {
			four2[0] = fourOwned[0][pos[0]+1];
			four2[1] = fourOwned[1][pos[1]+1];
			four2[2] = fourOwned[2][pos[2]+1];
			if (checkOneHand(four2, mod)) return true;
		    }
		}
	    }
	}
	return false;

    }

    int[] winners;
    public int[] getWinners() {
	return winners;
    }
    /**
     * Tries every 3-card subset, 35 for a hand of 7, with the other four as the second group.
     * winners is set only on success and otherwise keeps its earlier value.
     */
    public boolean gameWon(int whichHand, String grid[][], int mod) {
	int i,j,k,l;

	boolean win;
	boolean won = false;

	for (i=0; i<handSize-2; i++) {
	    for (j=i+1; j<handSize-1; j++) {
		for (k=j+1; k<handSize; k++) {
		    int cMine[] = new int[3];
		    cMine[0] = i;
		    cMine[1] = j;
		    cMine[2] = k;
		    win = checkHand(whichHand, cMine, mod, grid);
		    if (win) {
			int cOpp[] = new int[handSize-3];
			int p = 0;
			for (l=0; (l<handSize); l++) {
			    if (l!=i && l!=j && l!=k) 
				cOpp[p++] = l;
			}
			win = checkHand(whichHand, cOpp, mod, grid);
			if (win) {
			    won = true;
			    winners = cMine;
			    return won;
			}
		    }
		}
	    }
	}
	return won;
    }

    /**
     * Exchanges the card in hand with the hand card at pos.
     */
    public void swap(int whichHand, int pos) {
	int temp;
	if (whichHand==0) {
	    temp = hand1[pos];
	    hand1[pos] = getHand();
	    inHand = temp;
	}
	else {
	    temp = hand2[pos];
	    hand2[pos] = getHand();
	    inHand = temp;
	}
    }

    public int getHand() {
	return inHand;
    }

    public int getCard(int whichHand, int pos) {
	if (whichHand == 0)
	    return hand1[pos];
	else
	    return hand2[pos];
    }
    /**
     * Needs at least one discard.
     */
    public int getTop() {
	return discards[numDiscards-1];
    }
    public void discard(int i) {
	discards[numDiscards++] = i;
    }
    public int numDiscards() {
	return numDiscards;
    }
    public int getDiscard(int n) {
	return discards[n];
    }
    /**
     * The discards, minus the top card at their last index, become the new deck in their discard
     * order. For example, 10 discards give a 9-card deck, and the top card stays as the only
     * discard.
     */
    public void reshuffle() {
	int top = getTop();
	deck = new Deck(discards, numDiscards-1);
	discards = new int[numDiscards+1];
	discards[0] = top;
	numDiscards = 1;
    }
}
