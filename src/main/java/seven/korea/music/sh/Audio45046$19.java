package seven.korea.music.sh;

import android.widget.Toast;

final class Audio45046$19
  implements Runnable
{
  final seven.korea.music.sh.Audio45046 outer;

  Audio45046$19(seven.korea.music.sh.Audio45046 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
