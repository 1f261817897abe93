package com.mellevan.doppelkopf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.mellevan.doppelkopf.util.GameStateResultContainer;
import com.mellevan.doppelkopf.util.InvalidGameStateException;

import java.util.List;

public abstract class AbstractComputerMoves extends AsyncTask<GameState,GameStateResultContainer,Exception> {

	protected PlayComputer mActivity;
	protected MyApp mApp;
	protected Context mApplicationContext;
	
	protected boolean mShowProgress;
	protected int mVarianten = 0;
	protected int mGameSpeed = 800;
	protected int mLocalPlayerID = 0;
	protected int mBlattID = 1;
	
	public AbstractComputerMoves(Activity a, boolean showProgress, int vars, int speed, int myPlayerID, int blattID) {
		mActivity = (PlayComputer)a;
		mApplicationContext = a.getApplicationContext();
		mShowProgress = showProgress;
		mApp = (MyApp)a.getApplication();
		mVarianten = vars;
		mGameSpeed = speed;
		mLocalPlayerID = myPlayerID;
		mBlattID = blattID;
	}
	
	public synchronized void setActivity(Activity a, int blattID) {

		mActivity = (PlayComputer)a;
		mBlattID = blattID;

		if(mActivity == null) {
			onActivityDetached();
		}
		else {
			mApplicationContext = a.getApplicationContext();
			onActivityAttached();
		}
		
	}
	
	protected void onActivityAttached() {
		if(mActivity != null && mShowProgress) {
			if(getStatus() == Status.FINISHED) {
				mActivity.autoSetHandCardsActive();
			}
			else {
				mActivity.autoSetHandCardsActive();
			}
		}
	}
	
	protected void onActivityDetached() {
		if(mActivity != null) {
			mActivity.autoSetHandCardsActive();
		}
	}
	
	@Override
	protected void onPreExecute() {
		
		synchronized (mApp) {
			mApp.addTask(mActivity,this);
		}
		
		onActivityAttached();
		
	}

	@Override
	protected void onProgressUpdate(GameStateResultContainer... values) {
		
		if(mActivity != null) {

			// refresh stapel first
			if(values[0].getGameState() != null) {
				mActivity.refreshStapel(values[0].getGameState().getStapel());
			}
			
			// then move stich to player
			if(values[0].getResult() != -1) {
				mActivity.moveStichToPlayer(values[0].getResult());
			}
			
		}
		
	}
	
	public static final int SOLO_MIN_HAND_STRENGTH = 950;
	
	public static boolean isAcceptingArmut(int handStrength) {
		return handStrength > 700 + 125;
	}
	
	@Override
	protected java.lang.Exception doInBackground(GameState... params) {
	
		// set synchronized on the current GameState
		synchronized (params[0]) {
			
			boolean sentComputerVorbehalte = false;
			
			while (
					(params[0].hasAnnouncedReservation(0) == false)
					|| (params[0].hasAnnouncedReservation(1) == false)
					|| (params[0].hasAnnouncedReservation(2) == false) 
					|| (params[0].hasAnnouncedReservation(3) == false)
					|| (params[0].getSoloArt() == -1)
			) {
				
				if(sentComputerVorbehalte == false) {
					
					params[0].setArmutSwapOffer(1,params[0].getRecommendedSwapCards(1,false,mVarianten));
					params[0].setArmutSwapOffer(2,params[0].getRecommendedSwapCards(2,false,mVarianten));
					params[0].setArmutSwapOffer(3,params[0].getRecommendedSwapCards(3,false,mVarianten));
					
					params[0].vorbehaltSagen(1, params[0].getRecommendedVorbehalt(1,mVarianten), GameState.isFrenchDeck(mBlattID), mApplicationContext, mVarianten);
					params[0].vorbehaltSagen(2, params[0].getRecommendedVorbehalt(2,mVarianten), GameState.isFrenchDeck(mBlattID), mApplicationContext, mVarianten);
					params[0].vorbehaltSagen(3, params[0].getRecommendedVorbehalt(3,mVarianten), GameState.isFrenchDeck(mBlattID), mApplicationContext, mVarianten);
					
					sentComputerVorbehalte = true;
					
				}
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return null;
				}
				
			}
			
			publishProgress(new GameStateResultContainer(params[0]));
			
		}
		
		try {
			Thread.sleep(mGameSpeed * 2 / 3);
		} catch (InterruptedException e) {
			return null;
		}
		
		final Card[] stapel = params[0].getStapel();
		
		// loop as long as the local player is not active, or until the game is over
		try {
			while((params[0].getActivePlayer() != 0) && (!params[0].isEnd()) ) {
				
				final long beginTimeDoingMove = System.currentTimeMillis();
				boolean doingMove_HasMadeAnsage = false;
				
				int stichState;
				
				// finish stack if it is done
				stichState = params[0].finishStack(mApplicationContext);
				if(stichState != -1) {
					
					// tell the user (us) which player takes over the stich
					publishProgress(new GameStateResultContainer(stichState));
					
				}
				
				// get recommended ansage from game state
				int recommendedAnsage = params[0].getRecommendedAnsage(-1);
				
				// make the recommended ansage if it is possible
				if( params[0].kannAnsageMachen(-1, recommendedAnsage) ) {
					doingMove_HasMadeAnsage = true;
					params[0].macheAnsage(-1, recommendedAnsage, mApplicationContext);
				}
				
				// now select the card to take to the stich
				
				// are there still cards left to play?
				if (params[0].getCards(-1).size() >= 1) {
				
					// we should lay out some cards
					
					Card recommendedCard = getRecommendedCard( params[0], stapel, params[0].getCards(-1), params[0].getSoloArt() );
					
					if(recommendedCard != null) {

						params[0].placeCard( recommendedCard, -1, mLocalPlayerID, mApplicationContext );

						// commit changed params[0] back to the foreground activity
						// it will then show the card and wait until gameSpeed milliseconds
						// have passed before continuing the iteration
						publishProgress(new GameStateResultContainer(params[0]));
						
						// sleep for (gameSpeed - timeThatPassed);
						long gptMilliSeconds = System.currentTimeMillis() - beginTimeDoingMove;
						
						if((gptMilliSeconds < mGameSpeed) || doingMove_HasMadeAnsage) {

							final long gptDelta = (mGameSpeed > gptMilliSeconds) ? (mGameSpeed - gptMilliSeconds) : 0;
							
							try {
								Thread.sleep(gptDelta + (doingMove_HasMadeAnsage ? mGameSpeed : 0));
							} catch (InterruptedException e) {
								return null;
							}
							
						}
						
						// finish stack if it is done
						stichState = params[0].finishStack(mApplicationContext);
						if(stichState != -1) {
							
							// tell the user (us) which player takes over the stich
							publishProgress(new GameStateResultContainer(stichState));
							
						}
						
					}
				}
				
			}
		} catch (InvalidGameStateException e) {
			return e;
		}
		
		if(params[0].isStackComplete()) {
			try {
				Thread.sleep(mGameSpeed * 4);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		// now return back to execute() and continue the game
		return null;
		
	}
	
	@Override
	protected void onPostExecute(Exception result) {
		
		synchronized (mApp) {
			mApp.removeTask(this);
		}
		
		onActivityDetached();
		
		if(mActivity != null) {
			if(result == null) {
				mActivity.onPostMove();
			}
			else {
				mActivity.exitWithException();
			}
		}
		
	}
	
	@Override
	protected void onCancelled() {
		
		synchronized (mApp) {
			mApp.removeTask(this);
		}
		
	}
	
	public abstract Card getRecommendedCard(GameState gs, Card[] stapel, List<Card> eigeneKarten, int soloArt);

}
