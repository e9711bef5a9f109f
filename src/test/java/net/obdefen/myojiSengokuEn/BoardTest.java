/*
 * Tests the forum screens against the stub GameServer: paging through thread comments, searching,
 * writing and deleting a comment, the help links, and a writer's village details. board()
 * registers a player and opens the forum from the village menu. shown() waits for the asynchronous
 * load. RankingTest's list, row, load and reload helpers read the list and wait for it to change.
 * comment() builds the expected text of a row, and tapRow answers the dialog a tapped row opens.
 * One test collects the background tasks by hand, so their answers arrive only after the screen is
 * gone.
 */
package net.obdefen.myojiSengokuEn;

import static net.obdefen.myojiSengokuEn.RankingTest.list;
import static net.obdefen.myojiSengokuEn.RankingTest.load;
import static net.obdefen.myojiSengokuEn.RankingTest.reload;
import static net.obdefen.myojiSengokuEn.RankingTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obdefen.stub.server.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The board from the village's bottom menu: thread 1, its comments by page, search, writing, deleting, writers' villages. */
public class BoardTest extends GameTest {

	/**
	 * The forum loads only for a registered player, so the test registers one first.
	 */
	private Activity board() {
		register("Tanaka", "Taro", "Hana");
		return shown(tap(launch(), R.id.menuBbsImageButton));
	}

	private static Activity shown(Activity board) {
		assertEquals(ThreadViewActivity.class, board.getClass());
		// Both the list adapter and the thread title arrive by a background request, so the test
		// waits for both before reading rows.
		waitFor(() -> list(board).getAdapter() != null && ((TextView) board.findViewById(R.id.threadNameTextView)).length() > 0);
		return board;
	}

	private static String comment(String nickname, String model, long date, String text) {
		// The pattern uses the JVM's default time zone and locale, so the expected dates hold only
		// when those match the ones the rows were formatted with.
		return "Nickname:" + nickname + "(" + model + ") Date:" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(date)) + "\n" + text + "\n";
	}

	private static void search(Activity board, String word) {
		type(board, R.id.searchWordEditText, word);
		// The search is sent by the keyboard's search action, wrapped in reload so the test waits
		// for the new list.
		reload(board, () -> ((EditText) board.findViewById(R.id.searchWordEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH));
	}

	/** Taps a comment and answers the dialog it opens. */
	private static void tapRow(Activity board, int position, String question, int button) {
		// Each tap passes a null view and uses the position as the row id.
		list(board).performItemClick(null, position, position);
		press(waitForDialog(question), button);
	}

	@Test
	public void theThreadAndItsCommentsByPageAndTheHelpButtons() {
		Activity board = board();
		assertTrue(texts(board).contains("Forum(P.1)\nVillage Square\nGreetings, questions and tips for every lord."));
		// A page holds 10 comments; the third and last page holds 6.
		assertEquals(10, list(board).getCount());
		assertEquals(comment("Emi", "moto g32", 1714253058656L, "Has anyone met the dango seller yet?"), row(board, 0));
		load(board, R.id.nextButton);
		assertTrue(texts(board).contains("Forum(P.2)"));
		assertEquals(comment("Botan", "SH-RM19", 1714152860740L, "My alliance with the west finally went through."), row(board, 0));
		load(board, R.id.nextButton);
		assertEquals(6, list(board).getCount());
		assertEquals(comment("Hanzo", "SC-53C", 1714000000000L, "Hello everyone, I just founded my village!"), row(board, 5));
		// On the last page, Next is clicked without load because no new list arrives, and the
		// label stays at P.3.
		board.findViewById(R.id.nextButton).performClick();
		assertTrue(texts(board).contains("Forum(P.3)"));
		load(board, R.id.previousButton);
		assertTrue(texts(board).contains("Forum(P.2)"));
		assertEquals(10, list(board).getCount());

		board.findViewById(R.id.breakButton).performClick();
		press(waitForDialog("For missing rice, buildings or items"), AlertDialog.BUTTON_POSITIVE);
		// The dialog's positive button starts a view intent for the inquiry page, and the test
		// reads it without starting it.
		Intent inquiry = shadowOf(board).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, inquiry.getAction());
		assertEquals("https://www2.inquiry-site.example/gameInquiryOtherEn/main.htm?app=myojiSengoku&os=Android", inquiry.getDataString());
		board.findViewById(R.id.chargeButton).performClick();
		press(waitForDialog("If the charge is not reflected"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://inquiry-site.example/gameInquiryEn/main.htm?app=myojiSengoku&os=Android", shadowOf(board).getNextStartedActivity().getDataString());
		assertEquals(HowToUseActivity.class, tap(board, R.id.faqButton).getClass());
		// Opening the help finishes the forum screen.
		assertTrue(board.isFinishing());
	}

	@Test
	public void searchingTheComments() {
		Activity board = board();
		load(board, R.id.nextButton);
		// A search started from page 2 goes back to page 1 of the matches.
		search(board, "rice");
		assertTrue(texts(board).contains("Forum(P.1)"));
		assertEquals(3, list(board).getCount());
		assertEquals(comment("Tomo", "A101FC", 1714144293789L, "Rice field expansion is worth it in the long run."), row(board, 0));
		search(board, "castle");
		assertEquals(0, list(board).getCount());
		// An empty search word restores the full, unfiltered list.
		search(board, "");
		assertEquals(10, list(board).getCount());
	}

	@Test
	public void writingAndDeletingOnesOwnComment() {
		Activity board = board();
		Activity create = tap(board, R.id.createThreadCommentButton);
		assertEquals(ThreadCommentCreateActivity.class, create.getClass());
		// The create screen finishes the forum screen, and a new one is opened after writing.
		assertTrue(board.isFinishing());
		assertTrue(texts(create).contains("Nickname:Taro"));
		create.findViewById(R.id.createButton).performClick();
		// An empty comment is refused before anything is sent.
		press(waitForDialog("Please input a comment."), AlertDialog.BUTTON_NEUTRAL);
		type(create, R.id.threadCommentEditText, "Greetings from Tanaka village!");
		create.findViewById(R.id.createButton).performClick();
		press(waitForDialog("Your comment was written."), AlertDialog.BUTTON_NEUTRAL);
		board = shown(follow(create));
		String mine = row(board, 0);
		// The row shows the player's nickname and the device model, followed by the comment text.
		assertTrue(mine, mine.startsWith("Nickname:Taro(" + Build.MODEL + ") Date:") && mine.endsWith("\nGreetings from Tanaka village!\n"));

		tapRow(board, 0, "Do you want to delete this comment?", AlertDialog.BUTTON_POSITIVE);
		// Back on the notice keeps the old list; the comment, gone, cannot be deleted again.
		waitForDialog("This comment was deleted.").cancel();
		tapRow(board, 0, "Do you want to delete this comment?", AlertDialog.BUTTON_POSITIVE);
		press(waitForDialog("Could not delete comment. Please retry later."), AlertDialog.BUTTON_NEGATIVE);
		// An empty search reloads the list, bringing the other writers' comments back to the top.
		search(board, "");
		assertEquals(comment("Emi", "moto g32", 1714253058656L, "Has anyone met the dango seller yet?"), row(board, 0));
		// Another's comment offers its writer's village, not a delete; the operator's offers nothing.
		tapRow(board, 0, "Do you want to check village detail?", AlertDialog.BUTTON_NEGATIVE);
		load(board, R.id.nextButton);
		// The fourth row of page 2 is the operator's comment, and tapping it opens no dialog.
		list(board).performItemClick(null, 3, 3);
		idle();
		assertNull(dialog());
	}

	/** With the server out of reach, a delete is not reported done. */
	@Test
	public void aDeleteThatGetsNoAnswerAsksToRetry() {
		Activity create = tap(board(), R.id.createThreadCommentButton);
		type(create, R.id.threadCommentEditText, "Greetings from Tanaka village!");
		create.findViewById(R.id.createButton).performClick();
		press(waitForDialog("Your comment was written."), AlertDialog.BUTTON_NEUTRAL);
		Activity board = shown(follow(create));
		// With the server stopped, the delete request gets no answer.
		GameServer.stop();
		tapRow(board, 0, "Do you want to delete this comment?", AlertDialog.BUTTON_POSITIVE);
		press(waitForDialog("Could not delete comment. Please retry later."), AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void aWritersVillageInformation() {
		Activity board = board();
		tapRow(board, 0, "Do you want to check village detail?", AlertDialog.BUTTON_POSITIVE);
		Activity detail = follow(board);
		assertEquals(ThreadViewDetailActivity.class, detail.getClass());
		String shown = "Hayashi village\nPopulation 3,629\nOfficial Court Rank " + MyojiSengokuData.getInstance(app, app.getAssets()).getByRank(265)
				+ "\n42,430Rice\nSurname kinds 218\nRare items 31\nCountries 63\nVillager's satisfaction level 13 4%\n";
		waitFor(() -> texts(detail).startsWith(shown));
		// The map view loads the writer's village by its user id.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl().contains("/userMapsAndroid.htm?userId=19&"));
		// Android may recreate the screen (process restore): it shows the same village.
		ActivityController<ThreadViewDetailActivity> again = Robolectric.buildActivity(ThreadViewDetailActivity.class, detail.getIntent()).setup();
		again.recreate();
		waitFor(() -> texts(again.get()).startsWith(shown));
		// Taking the extra screen through its end releases it before the next step.
		again.pause().stop().destroy();

		// The writer of row 5 has no village yet, so the detail screen reports that and closes.
		tapRow(board, 5, "Do you want to check village detail?", AlertDialog.BUTTON_POSITIVE);
		Activity none = follow(board);
		press(waitForDialog("No village information yet."), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(none.isFinishing());
	}

	/** A player who cancels the spinner and leaves gets no answer on the closed screen (a device would crash). */
	@Test
	public void anAnswerAfterTheScreenIsLeftShowsNothing() {
		Activity board = board();
		List<Runnable> requests = new ArrayList<>();
		// Background tasks are queued instead of run, so each answer can be delivered after its
		// screen has been left.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		tapRow(board, 5, "Do you want to check village detail?", AlertDialog.BUTTON_POSITIVE);
		// The detail screen is built from the intent the forum started, with its request still
		// waiting in the queue.
		leaveBeforeTheAnswer(Robolectric.buildActivity(ThreadViewDetailActivity.class, shadowOf(board).getNextStartedActivity()).setup(), requests);
		ActivityController<ThreadCommentCreateActivity> create = Robolectric.buildActivity(ThreadCommentCreateActivity.class).setup();
		type(create.get(), R.id.threadCommentEditText, "Greetings from Tanaka village!");
		create.get().findViewById(R.id.createButton).performClick();
		leaveBeforeTheAnswer(create, requests);
	}

	private static void leaveBeforeTheAnswer(ActivityController<? extends Activity> screen, List<Runnable> requests) {
		// The test cancels the spinner, presses Back and destroys the screen, and only then runs
		// the queued requests. No dialog may follow.
		dialog().cancel();
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		requests.forEach(Runnable::run);
		requests.clear();
		idle();
		assertNull(dialog());
	}
}
