// the component on each stage; PuzzleScreen itself places, fills and judges the stages,
// and the code gives a stage no work of its own each frame, so this holds no behaviour
public final class StageHandler extends Component {

   StageHandler(PuzzleScreen puzzle) {
      kind = 9;
   }
}
