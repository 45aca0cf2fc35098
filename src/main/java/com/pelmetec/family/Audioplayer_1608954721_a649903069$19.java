package com.pelmetec.family;

import android.widget.Toast;

final class Audioplayer_1608954721_a649903069$19
    implements Runnable
{

  Audioplayer_1608954721_a649903069$19(Audioplayer_1608954721_a649903069 audioplayer)
  {
    outer = audioplayer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audioplayer_1608954721_a649903069 outer;
}
