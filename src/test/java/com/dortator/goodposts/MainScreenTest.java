package com.dortator.goodposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrania.dortatorFramework.MainActivity;
import com.jalrania.dortatorFramework.R;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {
    @Test
    public void startShowsTitleTabsAndFirstBoard() {
        MainActivity main = startApp();
        assertEquals("좋은글 모음", main.ptyTxtTopTitle.getText().toString());
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(java.util.List.of("좋은글", "명언", "즐겨찾기")));
        RecyclerView gv = main.findViewById(R.id.gv);
        waitFor("board1 items", () -> gv.getAdapter().getItemCount() > 0);
        assertEquals(6, gv.getAdapter().getItemCount());
    }
}
